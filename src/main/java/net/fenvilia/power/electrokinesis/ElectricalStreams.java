/*
 * Runs the server-side lightning stream for a living entity each game tick. It decides which hands
 * aim and fire, charges stamina and combat energy, and for the advanced flight type grips and
 * pulls a living target. On timers it applies beam damage or block destruction at the traced hit.
 * Per-entity `State` records the level, the last processed tick, the pulse and destruction
 * deadlines, the per-hand sustain tokens, the preferred hand and the gripped entity. `trace` is
 * shared with the beam ability: on the client it reads the synced target id, otherwise it uses the
 * grip or a raw ray. Attachment flags are written only when their value changes.
 */
package net.fenvilia.power.electrokinesis;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.BeamAbility;
import net.threetag.palladium.power.ability.BeamImpact;
import net.threetag.palladium.util.EntityUtil;

public final class ElectricalStreams {
    private static final class State {
        /**
         * `tick` starts at `Long.MIN_VALUE` so the first call never matches the current game time.
         * Each `upkeep` object is a per-hand token that identifies that hand's sustain session to
         * `StaminaAccounting`.
         */
        Level level; long tick = Long.MIN_VALUE; long nextPulse; long nextDestruction; final Object[] upkeep = { new Object(), new Object() };
        /**
         * A `preferred` value of -1 means no single-hand choice has been made yet. `grip` is weak,
         * so a gripped entity can still be collected.
         */
        int preferred = -1; WeakReference<LivingEntity> grip = new WeakReference<>(null); double gripDistance;
    }
    /**
     * Weak keys let entries vanish with their entity; the map is synchronized for concurrent
     * access.
     */
    private static final Map<LivingEntity, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * `RAISE` is the aim-animation tick count needed before firing and also the sustain argument.
     * `INTERVAL` is the number of ticks between damage pulses. Destruction can run every tick.
     */
    public static final int RAISE = 6, INTERVAL = 10, DESTRUCTION_INTERVAL = 1;
    public static final double RANGE = 50.0;
    /**
     * Output is clamped to 1..5. For example, output 3 gives 25000 × 4 = 100000, output 0 is
     * treated as 1 (50000), and output 9 as 5 (150000).
     */
    public static int cost(int output) { return 25_000 * (Math.clamp(output, 1, 5) + 1); }
    /**
     * Clamped output selects from the table; for example, output 4 gives index 3, which is 9
     * damage.
     */
    public static float damage(int output) { return new float[] { 3F, 4.5F, 6F, 9F, 12F }[Math.clamp(output, 1, 5) - 1]; }
    /**
     * False when the keyed ability is missing from the same power or is disabled.
     */
    public static boolean on(AbilityInstance<?> ability, String key) {
        var instance = AbilityLookup.get(ability.getPowerInstance(), key);
        return instance != null && instance.isEnabled();
    }
    /**
     * Hand 0 is left and 1 is right. Writing only on change avoids needless attachment updates.
     */
    private static void flags(LivingEntity entity, int hand, boolean aiming, boolean firing) {
        Supplier<AttachmentType<Boolean>> aim = hand == 0 ? ElectricalEnergy.STREAM_LEFT : ElectricalEnergy.STREAM_RIGHT;
        Supplier<AttachmentType<Boolean>> fire = hand == 0 ? ElectricalEnergy.STREAM_FIRE_LEFT : ElectricalEnergy.STREAM_FIRE_RIGHT;
        if (entity.getData(aim) != aiming) entity.setData(aim, aiming);
        if (entity.getData(fire) != firing) entity.setData(fire, firing);
    }
    public static void tick(LivingEntity entity, AbilityInstance<?> controller) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        State state = STATES.get(entity);
        boolean controlled = on(controller, "lightning_stream");
        // With no state and no control there is nothing to tear down, so no entry is created.
        if (state == null && !controlled) return;
        if (state == null) { state = new State(); STATES.put(entity, state); }
        long now = level.getGameTime();
        // On a level change the flags are reset and the timers zeroed, so deadlines computed from
        // another level's game time cannot delay or hasten pulses.
        if (state.level != level) { reset(entity, state); state.level = level; state.tick = Long.MIN_VALUE; state.nextPulse = 0L; state.nextDestruction = 0L; }
        // Guards against running twice in one game tick if `tick` is called more than once.
        if (state.tick == now) return; state.tick = now;
        // Any blocking condition, including negative player stamina, resets both hands and the
        // grip.
        if (!controlled || PureEnergy.compact(entity) || !entity.isAlive()
                || !ElectricalEnergy.owns(entity) || entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || StasisControl.abilityInputBlocked(entity) || entity instanceof Player && ((Integer) PlayerAttachments.get(entity, "fenvilia:stamina")) < 0) {
            reset(entity, state); return;
        }
        boolean[] requested = { on(controller, "stream_left"), on(controller, "stream_right") };
        boolean[] firing = new boolean[2]; int output = ElectricalBolts.output(entity); int cost = cost(output);
        var flight = EntityFlightHandler.get(entity);
        // While sprint-flying only one hand may stream; keep the last single-hand choice.
        if (entity.isSprinting() && flight.isFlying() && requested[0] && requested[1]) {
            // For example, if the player last streamed only with the right hand, `preferred` is 1
            // and the left request is dropped. With no earlier choice, the left hand wins.
            if (state.preferred < 0) state.preferred = 0; requested[1 - state.preferred] = false;
        } else if (requested[0] != requested[1]) state.preferred = requested[0] ? 0 : 1;
        for (int hand = 0; hand < 2; hand++) {
            // A hand aims only while the combat cost is payable and a player's stamina is
            // non-negative.
            boolean aiming = requested[hand] && ElectricalEnergy.canPayCombat(entity, cost)
                    && (!(entity instanceof Player) || ((Integer) PlayerAttachments.get(entity, "fenvilia:stamina")) >= 0);
            boolean fire = false;
            if (aiming) {
                var aim = AbilityLookup.get(controller.getPowerInstance(), hand == 0 ? "stream_aim_left" : "stream_aim_right");
                // Short-circuiting means sustain is asked only after the aim animation reaches
                // `RAISE` ticks, and energy is spent only if sustain succeeds. The cost is charged
                // on every tick a hand fires.
                fire = aim != null && aim.getAnimationTimerValue() >= RAISE
                        && StaminaAccounting.sustain(entity, state.upkeep[hand], RAISE, INTERVAL, "fenvilia:electrokinesis/progression")
                        && ElectricalEnergy.spendCombat(entity, cost);
            } else StaminaAccounting.endSustain(state.upkeep[hand]);
            flags(entity, hand, aiming, fire); firing[hand] = fire;
        }
        LivingEntity target = null; Vec3 grip = null;
        if (!firing[0] && !firing[1]) { state.grip.clear(); }
        else {
            // Gripping applies only to the advanced flight type; otherwise any grip is dropped.
            if (ElectricalFlightType.advanced(entity)) {
                target = gripped(entity, state, 1F);
                // If no grip survives, a raw ray that touches a living entity starts a new grip at
                // the current eye-to-eye distance.
                if (target == null && rawTrace(entity, 1F) instanceof EntityHitResult contact
                        && contact.getEntity() instanceof LivingEntity victim) {
                    target = victim; state.grip = new WeakReference<>(victim);
                    state.gripDistance = entity.getEyePosition().distanceTo(victim.getEyePosition());
                }
                if (target != null) {
                    // The hold distance grows by 0.035 per tick, capped at 49. For example,
                    // starting at 10 it reaches about 11 after 29 ticks.
                    state.gripDistance = Math.min(RANGE - 1.0, state.gripDistance + 0.035);
                    Vec3 slot = entity.getEyePosition().add(entity.getLookAngle().scale(state.gripDistance));
                    Vec3 pull = slot.subtract(target.getEyePosition());
                    // Blocks between the target and its hold point release the grip.
                    if (ElectricalTargets.rawSegment(entity, target.getEyePosition(), slot, ClipContext.Block.COLLIDER).getType() != HitResult.Type.MISS) {
                        state.grip.clear(); target = null;
                    } else {
                        // The pull is 0.65 of the gap, capped at 1.15 per tick (1.3225 is 1.15
                        // squared). For example, a gap of length 4 gives 2.6, which is capped to
                        // 1.15. Setting `hurtMarked` makes the new velocity get sent to clients.
                        grip = pull.scale(0.65);
                        if (grip.lengthSqr() > 1.3224999999999998) grip = grip.normalize().scale(1.15);
                        target.setDeltaMovement(grip); target.hurtMarked = true;
                    }
                }
            } else { state.grip.clear(); targetFlag(entity, null); }
            targetFlag(entity, target);
            // Pulses fire every `INTERVAL` ticks. Destruction needs output of 3 or more.
            boolean pulse = now >= state.nextPulse, destruct = output >= 3 && now >= state.nextDestruction;
            // Between deadlines nothing else is done this tick.
            if (!pulse && !destruct) return;
            if (pulse) state.nextPulse = now + INTERVAL; if (destruct) state.nextDestruction = now + DESTRUCTION_INTERVAL;
            // Follows the gripped target when one is valid, otherwise the raw ray.
            HitResult focused = trace(entity, 1F);
            int emitters = (firing[0] ? 1 : 0) + (firing[1] ? 1 : 0);
            // Damage is multiplied by the number of firing hands. The beam template comes from the
            // left hand if it fires, otherwise from the right.
            int source = firing[0] ? 0 : 1;
            var streamInstance = AbilityLookup.get(controller.getPowerInstance(), source == 0 ? "stream_beam_left" : "stream_beam_right");
            if (streamInstance == null || !(streamInstance.getAbility() instanceof BeamAbility stream)) return;
            // For example, output 2 with both hands firing gives an impact of 4.5 × 2 = 9.
            var impact = new BeamImpact(new FloatValueHolder(damage(output) * emitters), stream.impact.damageType(),
                    stream.impact.maxDistance(), 0, false, false, List.of(), List.of());
            if (pulse) {
                impact.apply(entity, streamInstance, focused, stream.beamId);
                // Re-applies the grip velocity after the impact has been applied.
                if (target != null && grip != null) { target.setDeltaMovement(grip); target.hurtMarked = true; }
            }
            // A pulse that hits a living entity shocks it. Only when no shock happens can a due
            // destruction apply to a hit block in a loaded chunk.
            if (pulse && focused instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity victim) ElectricalColors.shock(victim, entity, 40);
            else if (destruct && focused.getType() == HitResult.Type.BLOCK && focused instanceof BlockHitResult block && output >= 3 && level.hasChunkAt(block.getBlockPos())) {
                // Runs one destruction pass per firing hand.
                for (int hand = 0; hand < emitters; hand++) {
                    // The sphere's diameter is twice the bolt radius for this output.
                    double size = ElectricalBolts.radius(output) * 2.0;
                    BlockDestruction.apply(level, entity, block.getBlockPos().getCenter(), entity.getLookAngle(),
                        new DestructionShape("sphere", size, size, size), ElectricalBolts.hardness(output),
                        new DestructionPolicy(false, false, 256, 1F));
                }
            }
        }
    }
    private static void targetFlag(LivingEntity entity, LivingEntity target) {
        // Stores -1 for no target, or the target's entity id, which `trace` reads on the client.
        int id = target == null ? -1 : target.getId(); if ((int)entity.getData(ElectricalEnergy.STREAM_TARGET) != id) entity.setData(ElectricalEnergy.STREAM_TARGET, id);
    }
    public static HitResult trace(LivingEntity entity, float partialTicks) {
        // On the client a synced, living target id overrides the ray so the beam stays on the
        // gripped entity.
        if (entity.level().isClientSide() && (int)entity.getData(ElectricalEnergy.STREAM_TARGET) >= 0
                && entity.level().getEntity((int)entity.getData(ElectricalEnergy.STREAM_TARGET)) instanceof LivingEntity victim && victim.isAlive()) return new EntityHitResult(victim, victim.getEyePosition(partialTicks));
        var state = STATES.get(entity); var target = state == null ? null : gripped(entity, state, partialTicks);
        return target == null ? rawTrace(entity, partialTicks) : new EntityHitResult(target, target.getEyePosition(partialTicks));
    }
    private static LivingEntity gripped(LivingEntity entity, State state, float partialTicks) {
        var target = state.grip.get();
        // The grip is released when the target is gone or dead, the owner is not the advanced
        // type, the target is in another level, it is beyond 50 blocks (2500 squared), or the path
        // is blocked.
        if (target == null || !ElectricalFlightType.advanced(entity) || !target.isAlive() || target.level() != entity.level()
                || entity.getEyePosition(partialTicks).distanceToSqr(target.getEyePosition(partialTicks)) > RANGE * RANGE || !clearPath(entity, target, partialTicks)) {
            state.grip.clear(); return null;
        }
        return target;
    }
    private static boolean clearPath(LivingEntity entity, LivingEntity target, float partialTicks) {
        Vec3 source = entity.getEyePosition(partialTicks), end = target.getEyePosition(partialTicks);
        // The path counts as clear only when no collider block lies between them and the first
        // pickable entity along the segment is the target itself.
        if (ElectricalTargets.rawSegment(entity, source, end, ClipContext.Block.COLLIDER).getType() != HitResult.Type.MISS) return false;
        var hit = ProjectileUtil.getEntityHitResult(entity, source, end,
            entity.getBoundingBox().expandTowards(end.subtract(source)).inflate(1.0), found -> found != entity && !found.isSpectator() && found.isPickable(), source.distanceToSqr(end));
        return hit == null || hit.getEntity() == target;
    }
    private static HitResult rawTrace(LivingEntity entity, float partialTicks) {
        Vec3 source = entity.getEyePosition(partialTicks), far = source.add(EntityUtil.getLookVector(entity, partialTicks).scale(RANGE));
        BlockHitResult block = ElectricalTargets.rawSegment(entity, source, far);
        double blockDistance = source.distanceToSqr(block.getLocation());
        // The entity search stops at the block hit, so entities behind a wall are ignored.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(entity, source, block.getLocation(),
            entity.getBoundingBox().expandTowards(far.subtract(source)).inflate(1.0), found -> found != entity && !found.isSpectator() && found.isPickable(), blockDistance);
        return entityHit == null ? block : entityHit;
    }
    private static void reset(LivingEntity entity, State state) {
        // Ends both sustain sessions and clears every synced flag along with the grip.
        for (int hand = 0; hand < 2; hand++) { StaminaAccounting.endSustain(state.upkeep[hand]); flags(entity, hand, false, false); }
        state.preferred = -1; state.grip.clear(); targetFlag(entity, null);
    }
    /**
     * Removes the entity's state, resetting flags and sustain only on the server side.
     */
    public static void forget(LivingEntity entity) { var old = STATES.remove(entity); if (old != null && !entity.level().isClientSide()) reset(entity, old); }
    /**
     * Drops all states without resetting any entity's flags or sustain sessions.
     */
    public static void clear() { STATES.clear(); }
    private ElectricalStreams() {}
}
