/*
 * Decides whether a heavy Exosuit chest is in back-thruster flight and how far its back has
 * opened, and exposes both as string-keyed conditions.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Shared live flight/open-motion facts for Exosuit wing effects. */
public final class BackThrusters {
    public static boolean flying(LivingEntity entity) {
        return entity != null && entity.isAlive() && !entity.isSpectator()
                && SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST)) && HandRepulsors.flying(entity)
                && !SuitWear.fitting(entity) && !SuitEnergy.disabled(entity) && !SuitIcing.blocked(entity);
    }

    /**
     * Reads the animation timer of the back_flight_open ability on the power for part 1; a missing
     * power or ability gives 0, the same as a fully closed back.
     */
    public static int timer(LivingEntity entity) {
        PowerInstance power = SuitModels.powerForPart(entity, 1);
        AbilityInstance<?> opening = power == null ? null : AbilityLookup.get(power, "back_flight_open");
        return opening == null ? 0 : opening.getAnimationTimerValue();
    }

    public static boolean condition(LivingEntity entity, String key) {
        // Only "flying" and "ready" are recognised and any other key is false; ready also needs
        // the opening timer to have reached 8.
        return key.equals("flying") ? flying(entity) : key.equals("ready") && flying(entity) && timer(entity) >= 8;
    }

    private BackThrusters() {}
}
