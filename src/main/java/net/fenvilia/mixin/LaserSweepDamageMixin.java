/*
 * Replaces the damage source that the beam impact's createDamageSource returns. It hands the
 * original source and the owner argument to LaserSweepDamage.source and returns what that yields.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.exosuit.LaserSweepDamage;
import net.threetag.palladium.power.ability.BeamImpact;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BeamImpact.class)
abstract class LaserSweepDamageMixin {
    /**
     * With remap = false, the target name is used as written instead of being translated through
     * the game's mappings.
     */
    @ModifyReturnValue(method = "createDamageSource", at = @At("RETURN"), remap = false)
    private DamageSource fenvilia$fastLaserPass(DamageSource original, LivingEntity owner) {
        return LaserSweepDamage.source(owner, original);
    }
}
