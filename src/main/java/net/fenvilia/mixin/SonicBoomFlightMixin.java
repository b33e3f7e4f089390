/*
 * Adds 1.0 to the flight speed multiplier that FlightType gets from the flight ability. This
 * happens only when the entity's fenvilia:base_abilities power holds an enabled sonic_boom
 * ability.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.entity.flight.FlightType;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FlightType.class)
abstract class SonicBoomFlightMixin {
    /**
     * Only a sonic_boom ability inside this power counts; the same ability under another power is
     * not looked at.
     */
    private static final Identifier BASE = Identifier.parse("fenvilia:base_abilities");

    @ModifyExpressionValue(method = "getSpeedMultiplier",
        at = @At(value = "INVOKE",
            target = "Lnet/threetag/palladium/power/ability/FlightAbility;getSpeedMultiplier(Lnet/minecraft/world/entity/LivingEntity;Lnet/threetag/palladium/entity/flight/FlightType;)F"))
    private float fenvilia$sonic(float speedMultiplier, LivingEntity entity) {
        PowerInstance power = PowerUtil.getPowerHandler(entity).getPowerInstance(BASE);
        // A missing power or a missing ability both leave the multiplier unchanged.
        AbilityInstance<?> sonic = power == null ? null : AbilityLookup.get(power, "sonic_boom");
        // The boost is added, not multiplied: 1.5 becomes 2.5 and 0.5 becomes 1.5.
        return sonic != null && sonic.isEnabled() ? speedMultiplier + 1.0F : speedMultiplier;
    }
}
