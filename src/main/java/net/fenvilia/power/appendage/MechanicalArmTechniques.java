/*
 * Implements the mechanical arms' pin and combat moves: input starts them from key presses,
 * prepare keeps the guard pair up each tick, tick moves each arm through its phase, and damage
 * applies sweep hits. Arms signal the move through a phase number: 7 reaches for a target, 8 holds
 * it pinned to a wall, 9 is the two-arm guard in front of the user, 10 is the two-arm circular
 * sweep. Per-user State carries the sweep cooldown, the set of entities already struck by the
 * current sweep, and the guard suppression flag. The arm slots, targets and timers live in the
 * shared Runtime and Arm objects that these methods read and write.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Secondary moves and contact rules for the mechanical arm controller. */
public final class MechanicalArmTechniques {
    /**
     * Tuning values for both moves; the defaults here match the codec's optional-field defaults,
     * and the codec rejects values outside the given ranges, so pinRange stays at or below 8 and
     * sweepRadius between 1 and 16.
     */
    public record Settings(double pinRange, float pinDamage, int escapeTicks, double sweepRadius, float sweepDamage, int sweepCooldown, double guardDistance) {
        public static final Settings DEFAULT = new Settings(4.0, 10F, 70, 8.0, 15F, 20, 2.0);
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.doubleRange(.1, 8.0).optionalFieldOf("pin_surface_range", 4.0).forGetter(Settings::pinRange),
                Codec.floatRange(0, 1000).optionalFieldOf("pin_damage", 10F).forGetter(Settings::pinDamage),
                Codec.intRange(1, 1200).optionalFieldOf("pin_escape_ticks", 70).forGetter(Settings::escapeTicks),
                Codec.doubleRange(1, 16).optionalFieldOf("sweep_radius", 8.0).forGetter(Settings::sweepRadius),
                Codec.floatRange(0, 1000).optionalFieldOf("sweep_damage", 15F).forGetter(Settings::sweepDamage),
                Codec.intRange(1, 200).optionalFieldOf("sweep_cooldown", 20).forGetter(Settings::sweepCooldown),
                Codec.doubleRange(.5, 3).optionalFieldOf("guard_distance", 2.0).forGetter(Settings::guardDistance)
        ).apply(instance, Settings::new));
    }

    /**
     * Per-user technique state; cooldown is an absolute game time, and hit holds the UUIDs struck
     * since the last sweep began, which is cleared only when a new sweep starts.
     */
    public static final class State {
        long cooldown;
        final Set<UUID> hit = new HashSet<>();
        boolean suppressed;
    }

    private MechanicalArmTechniques() {
    }

    /**
     * Returns true when the key press is consumed by a technique, and false when the arms are not
     * deployed, their deploy timer is still below 20, or the focus and mode match no technique
     * here. A focus equal to the chain count selects combat mode, where a left press starts a
     * sweep.
     */
    static boolean input(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability, int focus, String mode, String key, boolean down) {
        if (!ability.deployed(entity) || ability.deployment.getInstance(entity).getAnimationTimerValue() < 20)
            return false;
        var state = (MechanicalArmsAbility.Runtime) instance.getState();
        if (focus == ability.rig.chains().size() && mode.equals("combat")) {
            if (down && key.equals("left") && !state.left && !MechanicalArmsAbility.blocked(entity) && entity.level().getGameTime() >= state.techniques.cooldown) {
                // Starting a sweep cancels any guard or earlier sweep, and clearing hit lets every
                // target be struck again by this sweep.
                releaseCombat(entity, state);
                state.techniques.hit.clear();
                state.techniques.cooldown = entity.level().getGameTime() + ability.techniques.sweepCooldown;
                int direction = 0;
                for (int current : choose(entity, state, 2)) {
                    begin(entity, instance, ability, current, 10);
                    // The two chosen arms get offsets 0 and PI, so they travel the same circle on
                    // opposite sides.
                    state.actions.arms[current].distance = direction++ * Math.PI;
                }
                MechanicalArmAudio.play(entity, instance, ability, "sweep", entity.getEyePosition());
            }
            return true;
        }
        if (focus < 0 || focus >= state.actions.arms.length || !mode.equals("pin"))
            return false;
        if (down && key.equals("right")) {
            var limb = state.actions.arms[focus];
            if (limb.busy()) {
                MechanicalArmAudio.play(entity, instance, ability, "release", limb.point);
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            // The pin cooldown is measured in entity ticks, unlike the sweep cooldown, which uses
            // level game time.
            if (entity.tickCount < limb.cooldown)
                return true;
            // At most three arms may hold living targets at once; a fourth pin press is swallowed
            // and does nothing.
            if (Arrays.stream(state.actions.arms).filter(other -> other.target instanceof LivingEntity).count() >= 3)
                return true;
            var aimed = MechanicalArmActions.aim(entity, ability.actions.range());
            if (aimed instanceof EntityHitResult result && result.getEntity() instanceof LivingEntity target && !ControlRestraints.has(target, 1)) {
                begin(entity, instance, ability, focus, 7);
                limb.target = target;
                // The target's own no-gravity flag is saved here, because pinning later forces it
                // on.
                limb.gravity = target.isNoGravity();
                limb.cooldown = entity.tickCount + ability.actions.cooldown();
            }
        }
        return true;
    }

    /**
     * Resets an arm and starts it on the given phase from its rest position; phases 9 and above
     * are tagged combat, lower ones pin, and began anchors every later time-based progress value.
     */
    private static void begin(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability, int index, int phase) {
        var state = (MechanicalArmsAbility.Runtime) instance.getState();
        var limb = state.actions.arms[index];
        MechanicalArmActions.release(entity, limb);
        limb.phase = phase;
        limb.mode = phase >= 9 ? "combat" : "pin";
        limb.point = MechanicalArmActions.rest(entity, ability, index);
        limb.start = limb.point;
        limb.began = entity.level().getGameTime();
        limb.ownerPosition = entity.position();
        limb.range = ability.actions.range();
    }

    /**
     * Picks arms for a two-arm move: idle arms sort first because false orders before true, then
     * those that started longest ago. For example, with four arms where only arm 2 is busy, the
     * two idle arms with the earliest began are taken. The chosen arms are released before being
     * returned.
     */
    private static List<Integer> choose(LivingEntity entity, MechanicalArmsAbility.Runtime state, int amount) {
        var indices = new ArrayList<Integer>();
        for (int i = 0; i < state.actions.arms.length; i++) indices.add(i);
        indices.sort(Comparator.comparing((Integer value) -> state.actions.arms[value].busy()).thenComparingLong(value -> state.actions.arms[value].began));
        var result = List.copyOf(indices.subList(0, Math.min(amount, indices.size())));
        for (int index : result) MechanicalArmActions.release(entity, state.actions.arms[index]);
        return result;
    }

    /**
     * Cancels the guard and sweep arms while leaving pinning arms untouched.
     */
    private static void releaseCombat(LivingEntity entity, MechanicalArmsAbility.Runtime state) {
        for (var limb : state.actions.arms)
            if (limb.phase == 9 || limb.phase == 10) MechanicalArmActions.release(entity, limb);
    }

    /**
     * Run to maintain the guard. While combat focus is selected and the right key is held, it
     * makes sure two arms are in phase 9. Otherwise it clears the suppression flag and drops any
     * guard arms.
     */
    static void prepare(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability, int focus) {
        var state = (MechanicalArmsAbility.Runtime) instance.getState();
        boolean combat = focus == state.actions.arms.length && ability.mode(entity, instance, focus).equals("combat");
        if (!combat || !state.right) state.techniques.suppressed = false;
        for (var limb : state.actions.arms)
            if (limb.phase == 9 && (!combat || !state.right)) MechanicalArmActions.release(entity, limb);
        // No guard is raised while blocked, while suppressed, or while a sweep is running, so a
        // sweep never fights the guard for arms.
        if (MechanicalArmsAbility.blocked(entity) || !combat || !state.right || state.techniques.suppressed || Arrays.stream(state.actions.arms).anyMatch(limb -> limb.phase == 10))
            return;
        if (Arrays.stream(state.actions.arms).noneMatch(limb -> limb.phase == 9)) {
            int direction = 0;
            for (int current : choose(entity, state, 2)) {
                begin(entity, instance, ability, current, 9);
                // The offsets +1 and -1 place the two guard arms on opposite sides of the look
                // direction.
                state.actions.arms[current].distance = direction++ == 0 ? 1.0 : -1.0;
            }
            MechanicalArmAudio.play(entity, instance, ability, "claw_open", entity.getEyePosition());
        }
    }

    /**
     * Advances one arm by one tick; it returns false only for phases below 7, and every other path
     * returns true. While blocked, phases 7, 9 and 10 stand still, whereas a pinned arm still
     * holds its target.
     */
    static boolean tick(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability, int index, MechanicalArmActions.Arm limb, boolean blocked) {
        if (limb.phase < 7) return false;
        if (limb.phase == 7) {
            if (blocked) return true;
            var target = (LivingEntity) limb.target;
            var to = target.getBoundingBox().getCenter();
            // The reach lasts six ticks: at began the value is 1/6, and it reaches 1 five ticks
            // later. Smoothstep easing then maps a value of 0.5 to 0.5 while slowing the start and
            // end.
            double progress = Math.clamp((entity.level().getGameTime() - limb.began + 1) / 6.0, 0.0, 1.0);
            var point = limb.start.lerp(to, progress * progress * (3 - 2 * progress));
            // The ray runs from last tick's point to this tick's point, so any block crossed on
            // the way cancels the pin.
            var hit = entity.level().clip(new ClipContext(limb.point, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            limb.point = point;
            if (progress < 1) return true;
            var direction = to.subtract(entity.getEyePosition()).normalize();
            // Normalizing a zero vector yields zero, so a target centred on the eye falls back to
            // the look direction.
            if (direction.lengthSqr() < .1) direction = entity.getLookAngle();
            // A pin needs a block within pinRange behind the target along the line from the user's
            // eye; without one, or if that block's chunk is not loaded, the arm lets go.
            var surface = entity.level().clip(new ClipContext(to, to.add(direction.scale(ability.techniques.pinRange)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (surface.getType() != HitResult.Type.BLOCK || !entity.level().hasChunkAt(surface.getBlockPos())) {
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            var normal = Vec3.atLowerCornerOf(surface.getDirection().getUnitVec3i());
            var bounds = target.getBoundingBox();
            // Half the target's box size along the face normal. For example, a box 0.6 wide
            // against an east or west face gives 0.3, so the contact sits 0.36 out from the wall.
            double radius = Math.abs(normal.y) * bounds.getYsize() / 2 + (Math.abs(normal.x) * bounds.getXsize() + Math.abs(normal.z) * bounds.getZsize()) / 2;
            var contact = surface.getLocation().add(normal.scale(radius + .06));
            // The feet position is placed half the box height below contact, so the box centre
            // lands on the contact point.
            var position = contact.add(0, -bounds.getYsize() / 2, 0);
            // On a wall face, if that spot is obstructed, the code tries raising it in 0.25 steps
            // up to the box height plus 0.25. It takes the first clear height whose back-ray of
            // radius plus 0.2 still meets a block, so the target stays against the wall.
            if (normal.y == 0 && !entity.level().noCollision(target, bounds.move(position.subtract(target.position())))) {
                for (double raise = .25; raise <= bounds.getYsize() + .25; raise += .25) {
                    var next = position.add(0, raise, 0);
                    if (!entity.level().noCollision(target, bounds.move(next.subtract(target.position())))) continue;
                    var highContact = contact.add(0, raise, 0);
                    var verified = entity.level().clip(new ClipContext(highContact, highContact.subtract(normal.scale(radius + .2)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                    if (verified.getType() == HitResult.Type.BLOCK) {
                        position = next;
                        contact = highContact;
                        surface = verified;
                        break;
                    }
                }
            }
            // Distances are compared squared to avoid a square root; the pin also fails if no
            // clear spot was found.
            if (contact.distanceToSqr(entity.getEyePosition()) > ability.actions.range() * ability.actions.range() || !entity.level().noCollision(target, bounds.move(position.subtract(target.position())))) {
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            var chain = ability.rig.chains().get(index);
            var localPoint = SurfaceClimbAbility.local(entity, contact);
            var inward = SurfaceClimbAbility.local(entity, entity.position().add(normal.scale(-1))).subtract(SurfaceClimbAbility.local(entity, entity.position())).normalize();
            // The arm's chain must actually reach the contact point in the user's local space,
            // approaching opposite the face normal, within maxExtension; otherwise the pin is
            // dropped.
            var solution = MechanicalArmKinematics.solveExtended(chain, localPoint, inward, null, MechanicalArmKinematics.extension(chain, localPoint, ability.maxExtension), ability.maxExtension, 64);
            if (!solution.pose().reached()) {
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            limb.block = surface;
            limb.point = contact;
            limb.phase = 8;
            limb.local = SurfaceClimbAbility.local(entity, contact);
            // The pin is committed here: the restraint is applied, the target is moved onto the
            // wall, and the pin damage is dealt once.
            ControlRestraints.hold(target, limb, 7);
            place(target, position);
            target.hurtServer((ServerLevel) entity.level(), damage(entity), ability.techniques.pinDamage);
            MechanicalArmAudio.play(entity, instance, ability, "impact", contact);
            MechanicalArmAudio.play(entity, instance, ability, "attach", contact);
            return true;
        }
        if (limb.phase == 8) {
            var target = (LivingEntity) limb.target;
            BlockPos pos = limb.block.getBlockPos();
            // The pin ends when the wall block's chunk unloads, the block no longer has a
            // collision shape, or the contact drifts out of reach range.
            if (!entity.level().hasChunkAt(pos) || entity.level().getBlockState(pos).getCollisionShape(entity.level(), pos).isEmpty() || limb.point.distanceToSqr(entity.getEyePosition()) > ability.actions.range() * ability.actions.range()) {
                MechanicalArmAudio.play(entity, instance, ability, "release", limb.point);
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            if (!blocked && target instanceof ServerPlayer player && player.getLastClientInput().shift()) {
                float resistance = MechanicalArmActions.unarmed(target);
                // Escape works only for a player holding sneak whose unarmed value is at least the
                // grip. Because of short-circuiting, the counter rises only in that case. The
                // ticks needed are escapeTicks times grip divided by resistance, with a floor of
                // 5. For example, 70 × 2 / 4 gives 35 ticks.
                if (resistance >= ability.actions.grip() && ++limb.escape >= Math.max(5, Math.round(ability.techniques.escapeTicks * ability.actions.grip() / resistance))) {
                    MechanicalArmAudio.play(entity, instance, ability, "release", limb.point);
                    MechanicalArmActions.release(entity, limb);
                    return true;
                }
            } else if (!blocked) {
                // Letting go of sneak resets escape progress, but while blocked the count is kept
                // as it is.
                limb.escape = 0;
            }
            ControlRestraints.hold(target, limb, 7);
            // The restraint is renewed and the target re-placed every tick, so it cannot drift off
            // the wall.
            place(target, limb.point.add(0, -target.getBbHeight() / 2, 0));
            return true;
        }
        if (blocked) return true;
        if (limb.phase == 9) {
            var side = entity.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
            // The guard point sits guardDistance ahead of the eye and 0.36 to either side, so the
            // two arms end up 0.72 apart.
            var wanted = entity.getEyePosition().add(entity.getLookAngle().scale(ability.techniques.guardDistance)).add(side.scale(limb.distance * .36));
            // Moving 65% of the remaining gap each tick smooths the guard toward its target point.
            limb.point = limb.point.lerp(wanted, .65);
        } else {
            // The sweep takes ten game ticks for one full turn and ends its arm once progress
            // reaches 1.
            double progress = Math.clamp((entity.level().getGameTime() - limb.began) / 10.0, 0.0, 1.0);
            if (progress >= 1) {
                MechanicalArmActions.release(entity, limb);
                return true;
            }
            double angle = progress * Math.PI * 2 + limb.distance;
            var center = entity.position().add(0, entity.getBbHeight() * .55, 0);
            // sin for x and cos for z measure the angle the same way as the atan2(x, z) used in
            // the sweep damage, so the hit test follows the arm.
            limb.point = center.add(Math.sin(angle) * ability.techniques.sweepRadius, 0, Math.cos(angle) * ability.techniques.sweepRadius);
        }
        limb.local = SurfaceClimbAbility.local(entity, limb.point);
        limb.ownerPosition = entity.position();
        return true;
    }

    /**
     * Attributes damage to the user as a player attack or a mob attack, depending on who the user
     * is.
     */
    private static DamageSource damage(LivingEntity entity) {
        return entity instanceof Player player ? entity.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
    }

    private static void place(LivingEntity target, Vec3 point) {
        // Players are moved through their connection with rotation relative and zero, which keeps
        // their view direction unchanged.
        if (target instanceof ServerPlayer player)
            player.connection.teleport(new PositionMoveRotation(point, Vec3.ZERO, 0, 0), Relative.ROTATION);
        else
            target.teleportTo(point.x, point.y, point.z);
        // Gravity is turned off and motion and fall distance are cleared, so the target hangs in
        // place without building up fall damage.
        target.setNoGravity(true);
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
    }

    /**
     * Applies sweep hits for each arm in phase 10 that has a contactPose. The angle is recomputed
     * with the same formula tick uses.
     */
    static void damage(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability) {
        if (MechanicalArmsAbility.blocked(entity)) return;
        var state = (MechanicalArmsAbility.Runtime) instance.getState();
        var center = entity.position().add(0, entity.getBbHeight() * .55, 0);
        var level = (ServerLevel) entity.level();
        for (var limb : state.actions.arms) {
            if (limb.phase != 10 || limb.contactPose == null) continue;
            double progress = Math.clamp((level.getGameTime() - limb.began) / 10.0, 0.0, 1.0);
            double angle = progress * Math.PI * 2 + limb.distance;
            // The box query is only a coarse filter; the sphere and height checks below trim it.
            // Skipping UUIDs in hit means both sweeping arms share a single hit per target per
            // sweep.
            for (var target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(ability.techniques.sweepRadius),
                    candidate -> candidate != entity && candidate.isAlive() && !state.techniques.hit.contains(candidate.getUUID()))) {
                var delta = target.getBoundingBox().getCenter().subtract(center);
                if (delta.lengthSqr() > ability.techniques.sweepRadius * ability.techniques.sweepRadius || Math.abs(delta.y) > 1.5 + target.getBbHeight() / 2F)
                    continue;
                double targetAngle = Math.atan2(delta.x, delta.z);
                // A target counts only within 45 degrees of the arm's angle, after wrapping. For
                // example, an arm at 350 degrees and a target at 10 degrees differ by -340, which
                // wraps to 20 and so hits. The path from the centre must also be clear of blocks.
                if (Math.abs(Mth.wrapDegrees((targetAngle - angle) * 180 / Math.PI)) > 45 || level.clip(new ClipContext(center, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() != HitResult.Type.MISS)
                    continue;
                state.techniques.hit.add(target.getUUID());
                target.hurtServer(level, damage(entity), ability.techniques.sweepDamage);
                // Knockback is scaled by one minus the clamped resistance. For example, resistance
                // 0.4 gives 0.6, so the push is 0.54 along the direction to the target plus 0.09
                // upward.
                double knockback = 1 - Math.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
                if (knockback > 0) DirectedMotionAbility.motion(target, delta.normalize().scale(.9 * knockback).add(0, .15 * knockback, 0));
                MechanicalArmAudio.play(entity, instance, ability, "impact", target.getBoundingBox().getCenter());
            }
        }
    }
}
