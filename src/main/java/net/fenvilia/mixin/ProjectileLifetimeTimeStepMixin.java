/*
 * Replaces each read of tickCount inside the custom projectile's tick with the age that
 * ProjectileTimeSteps.age reports for that projectile. Checks in tick see that age instead of the
 * raw count, while the field itself stays unchanged.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.fenvilia.power.ProjectileTimeSteps;
import net.threetag.palladium.entity.CustomProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CustomProjectile.class)
abstract class ProjectileLifetimeTimeStepMixin {
    @ModifyExpressionValue(method = "tick",
        at = @At(value = "FIELD", target = "Lnet/threetag/palladium/entity/CustomProjectile;tickCount:I"))
    private int fenvilia$simulatedAge(int ticks) {
        return ProjectileTimeSteps.age((CustomProjectile) (Object) this, ticks);
    }
}
