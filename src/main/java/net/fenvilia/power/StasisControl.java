package net.fenvilia.power;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.cybernetics.psychosis.PsychosisState;
import net.fenvilia.power.ability.utility.MovementLockAbility;
import net.fenvilia.power.ability.utility.PreventAbilityInputAbility;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalHistory;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Stasis level: -1 for none, otherwise the stasis effect amplifier. Psychosis,
 * a full temporal lock and stopped temporal fields count as level 2. Higher
 * levels include the restrictions of lower ones.
 */
public final class StasisControl {

    private StasisControl() {}

    /**
     * Psychosis stage 4, a temporal lock of 2 or more, or a stopped field each force level 2 ahead
     * of any stasis effect.
     */
    public static int level(Entity entity) {
        if (entity == null) return -1;
        if (PsychosisState.has(entity, 4)) return 2;
        if (TemporalHistory.lock(entity) >= 2) return 2;
        if (TemporalFields.stopped(entity)) return 2;
        var effect = entity instanceof LivingEntity living ? living.getEffect(SerumEffects.STASIS) : null;
        return effect == null ? -1 : effect.getAmplifier();
    }

    public static boolean movementLocked(Entity entity) {
        return level(entity) >= 0 || MovementLockAbility.locked(entity);
    }

    public static boolean itemsBlocked(Entity entity) {
        // A temporal lock of 1 blocks items even when the stasis level is below 1.
        return TemporalHistory.lock(entity) >= 1 || level(entity) >= 1;
    }

    public static boolean abilityInputBlocked(LivingEntity entity) {
        return abilityInputBlocked(entity, null);
    }

    public static boolean abilityInputBlocked(LivingEntity entity, AbilityInstance<?> input) {
        // Input is blocked by the ABILITIES restraint, any temporal lock, stasis level 2 or an
        // enabled ability that blocks this input; a null input is passed to blocks as is.
        return ControlRestraints.has(entity, ControlRestraints.ABILITIES)
                || TemporalHistory.lock(entity) >= 1
                || level(entity) >= 2
                || AbilityLookup.anyMatch(entity, PreventAbilityInputAbility.class,
                        instance -> instance.isEnabled() && instance.getAbility().blocks(input));
    }
}
