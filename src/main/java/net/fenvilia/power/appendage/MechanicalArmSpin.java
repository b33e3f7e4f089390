/*
 * Drives one mechanical arm's blade-spin mode: start puts an idle, held arm into phase 11 at its
 * current tip; tick then steers the tip each tick toward a point ahead of the owner's eyes; damage
 * hurts living entities near cutting tips. In phase 11 the arm is open and idle, phase 5 cuts
 * while the right input is held, and phase 6 waits three ticks before returning to 11 or
 * releasing. While cutting, tick walks the move in short samples, cut destroys touched blocks
 * within a per-tick budget, and the tip stops at the first sample it cannot clear. Hit cooldowns
 * are shared by all arms through the runtime's State.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class MechanicalArmSpin {

    /**
     * Holds per-target cooldowns: entity UUID mapped to the game time before which spin damage
     * skips that entity.
     */
    static final class State {
        final Map<UUID, Long> nextHit = new HashMap<>();
    }

    /**
     * damage is per touching arm, combined caps the total of one hit, interval is the cooldown in
     * ticks, radius sizes the blade disk and speed is reach change per tick; the codec reads
     * combined_damage and extension_speed and rejects values outside its ranges.
     */
    public record Settings(float damage, float combined, int interval, float hardness, double radius,
                           double speed) {

        public static final Settings DEFAULT = new Settings(
                11F, 22F, 10, 40F, .55, .6);

        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        Codec.floatRange(0F, 1000F).optionalFieldOf("damage", 11F).forGetter(Settings::damage),
                        Codec.floatRange(0F, 1000F).optionalFieldOf("combined_damage", 22F).forGetter(Settings::combined),
                        Codec.intRange(1, 100).optionalFieldOf("interval", 10).forGetter(Settings::interval),
                        Codec.floatRange(0F, 1000F).optionalFieldOf("hardness", 40F).forGetter(Settings::hardness),
                        Codec.doubleRange(.1, 2).optionalFieldOf("radius", .55).forGetter(Settings::radius),
                        Codec.doubleRange(.01, 2).optionalFieldOf("extension_speed", .6).forGetter(Settings::speed))
                .apply(instance, Settings::new));
    }

    private MechanicalArmSpin() {
    }

    /**
     * Returns with no change unless the arm is idle, not suppressed, held, in blade_spin mode, not
     * blocked, and the deployment animation timer has reached 20.
     */
    static void start(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability,
                      int index, MechanicalArmActions.Arm arm) {
        var runtime = (MechanicalArmsAbility.Runtime) own.getState();
        if (arm.busy() || arm.suppressed || !runtime.held.contains(index) ||
                !ability.mode(entity, own, index).equals("blade_spin") ||
                MechanicalArmsAbility.blocked(entity) ||
                ability.deployment.getInstance(entity).getAnimationTimerValue() < 20) {
            return;
        }

        var frame = own.get(FenviliaAbilities.APPENDAGE_FRAME.get());
        // An index beyond the anchor list counts as having no anchor.
        var anchor = index < frame.anchors().size() ? frame.anchors().get(index) : Optional.<SurfaceClimbAbility.Anchor>empty();
        var current = MechanicalArmActions.frame(own);
        // The start point is the current frame's arm point if present, else the anchor point, else
        // the rest position.
        arm.point = index < current.arms().size() && current.arms().get(index).isPresent() ?
                current.arms().get(index).get().point() :
                anchor.isPresent() ? anchor.get().point() :
                        MechanicalArmActions.rest(entity, ability, index);
        arm.ownerPosition = entity.position();
        // Reach is kept between 1.2 and the action range; a tip 0.8 from the eyes starts at 1.2.
        arm.distance = Math.clamp(entity.getEyePosition().distanceTo(arm.point), 1.2, ability.actions.range());
        arm.phase = 11;
        arm.mode = "blade_spin";
        arm.began = entity.level().getGameTime();
        MechanicalArmAudio.play(entity, own, ability, "claw_open", arm.point);
    }

    static void tick(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability,
                     int index, MechanicalArmActions.Arm arm, int focus) {
        var runtime = (MechanicalArmsAbility.Runtime) own.getState();
        // An open spin is let go as soon as the arm is no longer held.
        if (arm.phase == 11 && !runtime.held.contains(index)) {
            MechanicalArmActions.release(entity, arm);
            return;
        }
        // Held plus right input moves the arm into cutting.
        if (arm.phase == 11 && runtime.held.contains(index) && runtime.right) arm.phase = 5;
        // The closing delay is timed from this tick's game time, stored in began.
        if (arm.phase == 5 && (!runtime.held.contains(index) || !runtime.right)) {
            arm.phase = 6;
            arm.began = entity.level().getGameTime();
        }
        if (arm.phase == 6 && runtime.held.contains(index) && runtime.right) arm.phase = 5;
        if (arm.phase == 6) {
            if (entity.level().getGameTime() - arm.began >= 3) {
                MechanicalArmAudio.play(entity, own, ability, "claw_close", arm.point);
                // After three ticks of closing, a still-held arm reopens into phase 11; otherwise
                // it is released.
                if (runtime.held.contains(index)) arm.phase = 11;
                else MechanicalArmActions.release(entity, arm);
            }
            return;
        }

        // Only the focused arm changes reach: with speed .6, a reach of 3 becomes 3.6 with left
        // input held, or 2.4 without it.
        if (focus == index) {
            arm.distance = Math.clamp(arm.distance + (runtime.left ? 1 : -1) * ability.spin.speed,
                    1.2, ability.actions.range());
        }
        // Even indices shift +0.6 along look × up and odd ones the opposite way; indices 0 and 1
        // sit 0.6 above eye line, others 0.6 below.
        var right = entity.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        var goal = entity.getEyePosition().add(entity.getLookAngle().scale(arm.distance))
                .add(right.scale(index % 2 == 0 ? .6 : -.6))
                .add(0, index < 2 ? .6 : -.6, 0);
        // The tip moves at most 0.8 per tick: a goal 2 away gives a scale of 0.4, so it moves 0.8.
        var next = arm.point.add(goal.subtract(arm.point)
                .scale(Math.min(1, .8 / Math.max(.001, goal.distanceTo(arm.point)))));
        // Samples are at most 0.18 apart, so a 0.8 move takes ceil(4.44) = 5 samples.
        int samples = Math.max(1, (int) Math.ceil(next.distanceTo(arm.point) / .18));
        // Maximum number of blocks the blade may destroy during this tick
        int[] budget = {24};
        // from stays fixed so each sample interpolates the whole move while arm.point advances.
        var from = arm.point;
        for (int step = 1; step <= samples; step++) {
            var candidate = from.lerp(next, step / (double) samples);
            var solved = MechanicalArmActions.contact(entity, ability, index, arm, candidate);
            // With no solved contact, the tip keeps its last accepted position.
            if (solved == null) break;
            var tip = SurfaceClimbAbility.world(entity, solved.pose().points().getLast());
            // While cutting, a sample whose touched blocks are not all destroyed halts the tip
            // there, so it cannot pass through solid blocks.
            if (arm.phase == 5 && !cut(entity, ability, tip, entity.getLookAngle(), budget)) break;
            arm.point = tip;
            arm.contactPose = solved.pose();
            arm.contactScale = solved.scale();
        }
        arm.local = SurfaceClimbAbility.local(entity, arm.point);
        arm.ownerPosition = entity.position();
    }

    /**
     * Reports whether a disk of the given radius, centred at center and facing normal, meets the
     * box grown by 0.09: either the centre lies inside, or one of 12 rays at 30° steps across the
     * disk clips it. The reference axis switches when the normal is nearly vertical so the cross
     * products stay non-zero.
     */
    public static boolean touches(AABB box, Vec3 center, Vec3 normal, double radius) {
        var inflated = box.inflate(.09);
        if (inflated.contains(center)) return true;
        var reference = Math.abs(normal.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        var x = normal.cross(reference).normalize();
        var y = normal.cross(x).normalize();
        for (int sample = 0; sample < 12; sample++) {
            var angle = sample * Math.PI / 6;
            var end = center.add(x.scale(Math.cos(angle) * radius)).add(y.scale(Math.sin(angle) * radius));
            if (inflated.clip(center, end).isPresent()) return true;
        }
        return false;
    }

    /**
     * Scans every block in a cube of half-width radius around the tip; an unloaded chunk ends it
     * with false at once. Each touched block uses one unit of budget when destroyed; an empty
     * budget, disabled destruction or a failed destroy makes the result false, but scanning
     * continues. Air and blocks with no collision boxes never count as touched.
     */
    private static boolean cut(LivingEntity owner, MechanicalArmsAbility ability, Vec3 point,
                               Vec3 normal, int[] budget) {
        var level = (ServerLevel) owner.level();
        var radius = ability.spin.radius;
        boolean clear = true;
        for (var pos : BlockPos.betweenClosed(
                BlockPos.containing(point.add(-radius, -radius, -radius)),
                BlockPos.containing(point.add(radius, radius, radius)))) {
            if (!level.hasChunkAt(pos)) return false;
            var block = level.getBlockState(pos);
            if (block.isAir()) continue;
            var shape = block.getCollisionShape(level, pos);
            boolean touching = false;
            for (var box : shape.toAabbs()) {
                if (MechanicalArmSpin.touches(box.move(pos), point, normal, radius)) {
                    touching = true;
                    break;
                }
            }
            if (touching) {
                if (budget[0] <= 0 || !BlockDestruction.enabled(level, owner) ||
                        !BlockDestruction.destroy(level, owner, pos, ability.spin.hardness,
                                new DestructionPolicy(false, true, 24, .2F))) {
                    clear = false;
                } else budget[0]--;
            }
        }
        return clear;
    }

    /**
     * Counts, for each living entity other than the owner, the cutting arms with a contact pose
     * whose disk touches its box; the search box reaches radius + 2 around each tip.
     */
    static void damage(LivingEntity owner, AbilityInstance<?> own, MechanicalArmsAbility ability) {
        var runtime = (MechanicalArmsAbility.Runtime) own.getState();
        if (MechanicalArmsAbility.blocked(owner)) return;
        var counts = new java.util.HashMap<LivingEntity, Integer>();
        var level = (ServerLevel) owner.level();
        for (var arm : runtime.actions.arms) {
            if (arm.phase != 5 || arm.contactPose == null) continue;
            for (var target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(arm.point, arm.point).inflate(ability.spin.radius + 2),
                    item -> item != owner && item.isAlive())) {
                if (touches(target.getBoundingBox(), arm.point, owner.getLookAngle(), ability.spin.radius))
                    counts.merge(target, 1, Integer::sum);
            }
        }

        long now = level.getGameTime();
        for (var hit : counts.entrySet()) {
            if (now < runtime.spin.nextHit.getOrDefault(hit.getKey().getUUID(), 0L)) continue;
            // With the default settings, one arm deals 11 and two or more arms are capped at 22.
            float damage = Math.min(ability.spin.combined, ability.spin.damage * hit.getValue());
            hit.getKey().hurtServer(level, owner instanceof Player player ?
                    owner.damageSources().playerAttack(player) :
                    owner.damageSources().mobAttack(owner), damage);
            runtime.spin.nextHit.put(hit.getKey().getUUID(), now + ability.spin.interval);
        }
        // Drops cooldowns that ended over 100 ticks ago; since interval is at most 100, any entry
        // removed here has already expired.
        runtime.spin.nextHit.values().removeIf(time -> time < now - 100);
    }
}
