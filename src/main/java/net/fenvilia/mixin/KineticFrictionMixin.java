/*
 * Passes a float local of LivingEntity.travelInAir, the friction value, through
 * KineticLaunch.friction when it is stored.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.ability.combat.KineticLaunch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Lets Kinetic Launch adjust the friction applied while travelling in air.
@Mixin(LivingEntity.class) abstract class KineticFrictionMixin {
    /**
     * ordinal = 1 picks the second float local stored there; whatever KineticLaunch returns
     * replaces it.
     */
    @ModifyVariable(method = "travelInAir", at = @At("STORE"), ordinal = 1)
    private float fenvilia$drag(float friction) { return KineticLaunch.friction((LivingEntity)(Object)this, friction); }
}
