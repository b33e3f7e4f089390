/*
 * Runs the held discharge ability. Each server tick it checks the wielder, sustains stamina and
 * charges energy. Every TARGET_INTERVAL ticks it collects the visible living entities within the
 * output's radius, and every DAMAGE_INTERVAL ticks it damages them. The targets and timers live in
 * a weakly keyed State. The nearest targets are written to DISCHARGE_FX and an active flag is set.
 * Any failed check calls stop, which clears the targets, the flag and the effect data.
 */
package net.fenvilia.power.electrokinesis;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Sustained discharge: while held and paid for, it refreshes visible targets
 * around the user every few ticks, mirrors them to the client, and damages
 * them once per damage interval.
 */
public final class ElectricalDischarge {
    public static final int TARGET_INTERVAL = 5;
    public static final int DAMAGE_INTERVAL = 20;
    /**
     * Caps only the entity ids sent for effects; damage applies to every target found.
     */
    public static final int VISUAL_LIMIT = 64;

    private static final class State {
        Level level;
        long tick = Long.MIN_VALUE;
        long nextTargets;
        long nextDamage;
        int output;
        /**
         * Held weakly so that targets which unload or are removed do not stay referenced between
         * refreshes.
         */
        List<WeakReference<LivingEntity>> targets = List.of();
    }

    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    /**
     * Charged every tick while active, e.g. 400,000 per tick at output 3.
     */
    public static int cost(int output) { return 100_000 * (Math.clamp(output, 1, 5) + 1); }
    public static float damage(int output) {
        return new int[] { 4, 6, 8, 12, 16 }[Math.clamp(output, 1, 5) - 1];
    }
    public static int radius(int output) { return new int[] { 5, 8, 12, 16, 20 }[Math.clamp(output, 1, 5) - 1]; }
    public static Vec3 origin(LivingEntity entity, float partial) {
        // The discharge source sits at 72% of the bounding-box height, interpolated by partial for
        // rendering.
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.72, 0);
    }
    public static boolean visible(LivingEntity entity, LivingEntity target) {
        // A target counts only when no collider block lies between the discharge source and its
        // eyes.
        return ElectricalTargets.rawSegment(entity, origin(entity, 1), target.getEyePosition(),
                ClipContext.Block.COLLIDER).getType() == HitResult.Type.MISS;
    }
    private static void active(LivingEntity entity, boolean value) {
        if ((boolean) entity.getData(ElectricalEnergy.DISCHARGE_ACTIVE) != value) {
            entity.setData(ElectricalEnergy.DISCHARGE_ACTIVE, value);
        }
    }

    public static void tick(LivingEntity entity, AbilityInstance<?> controller) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        boolean held = ElectricalStreams.on(controller, "electrical_discharge");
        State state = STATES.get(entity);
        // No state is allocated for entities that have never held the ability.
        if (state == null && !held) return;
        if (state == null) { state = new State(); STATES.put(entity, state); }
        long tick = level.getGameTime();
        // A new State has no level, so its first tick takes this path as well. Resetting the
        // timers to 0 makes the first active tick retarget and pulse immediately.
        if (state.level != level) {
            stop(entity, state);
            state.level = level;
            state.tick = Long.MIN_VALUE;
            state.nextTargets = 0;
            state.nextDamage = 0;
        }
        if (state.tick == tick) return;
        state.tick = tick;
        int output = ElectricalBolts.output(entity);
        int cost = cost(output);
        // Runs the same checks as bolt firing plus an affordability check, and stops as soon as
        // any fails.
        if (!held || PureEnergy.compact(entity) || !entity.isAlive()
                || !ElectricalEnergy.owns(entity)
                || entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || StasisControl.abilityInputBlocked(entity)
                || (entity instanceof Player && (int) PlayerAttachments.get(entity, "fenvilia:stamina") < 0)
                || !ElectricalEnergy.canPayCombat(entity, cost)) { stop(entity, state); return; }
        // Stamina is sustained first and energy is spent after it; if either fails, the discharge
        // stops for this tick.
        if (!StaminaAccounting.sustain(entity, state, 12, 10, "fenvilia:electrokinesis/progression")
                || !ElectricalEnergy.spendCombat(entity, cost)) { stop(entity, state); return; }
        active(entity, true);

        // nextDamage is not reset by stop, so releasing and pressing again does not bring the next
        // pulse forward.
        boolean pulse = tick >= state.nextDamage;
        // Retargets when the interval has passed, before each pulse, or right after the output
        // changes so the radius matches.
        if (tick >= state.nextTargets || pulse || state.output != output) {
            state.output = output;
            state.nextTargets = tick + TARGET_INTERVAL;
            int radius = radius(output);
            List<LivingEntity> live = level.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(radius),
                    candidate -> candidate != entity && candidate.isAlive() && !candidate.isSpectator()
                            && !(candidate instanceof ArmorStand)
                            && entity.distanceToSqr(candidate) <= radius * (double) radius
                            && visible(entity, candidate));
            // Every entity found becomes a target, with no limit on their number.
            state.targets = live.stream().map(WeakReference::new).toList();
            // Only the 64 nearest are mirrored. The effect lasts 8 ticks, longer than the 5-tick
            // refresh, so it stays continuous while active.
            List<Integer> ids = live.stream().sorted(Comparator.comparingDouble(entity::distanceToSqr))
                    .limit(VISUAL_LIMIT).map(Entity::getId).toList();
            entity.setData(ElectricalEnergy.DISCHARGE_FX, new ElectricalEnergy.DischargeFx(ids, tick + 8));
        }
        if (pulse) {
            state.nextDamage = tick + DAMAGE_INTERVAL;
            Holder.Reference<DamageType> lightning = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,
                            Identifier.parse("fenvilia:lightning")));
            // Unlike the chain source, this one does not report the cooldown-bypass tag.
            DamageSource source = new DamageSource(lightning, entity);
            for (WeakReference<LivingEntity> reference : state.targets) {
                LivingEntity target = reference.get();
                // Each pulse damages every locked target and shocks the ones it hurt.
                if (target != null && target.isAlive() && target.hurtServer(level, source, damage(output))) {
                    ElectricalColors.shock(target, entity, 40);
                }
            }
        }
    }

    private static void stop(LivingEntity entity, State state) {
        StaminaAccounting.endSustain(state);
        state.targets = List.of();
        // Setting nextTargets to 0 makes the next active tick retarget immediately.
        state.nextTargets = 0;
        active(entity, false);
        // Effect data is reset only if it is not already empty.
        if (!entity.getData(ElectricalEnergy.DISCHARGE_FX).targets().isEmpty()
                || entity.getData(ElectricalEnergy.DISCHARGE_FX).until() != 0) {
            entity.setData(ElectricalEnergy.DISCHARGE_FX, ElectricalEnergy.DischargeFx.EMPTY);
        }
    }

    public static void forget(LivingEntity entity) {
        State state = STATES.remove(entity);
        // Effects and flags are cleared only on the server.
        if (state != null && !entity.level().isClientSide()) stop(entity, state);
    }

    public static void clear() { STATES.clear(); }

    private ElectricalDischarge() {}
}
