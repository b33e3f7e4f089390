/*
 * Routes three quantities of a thrown projectile's tick through ProjectileTimeSteps: the movement
 * read for the flight step, the drag factor and the gravity. Each is computed for the projectile
 * being ticked.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ProjectileTimeSteps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ThrowableProjectile.class)
abstract class ThrowableTimeStepMixin {
    /** The flight step covers the projectile's scaled time step, and only what a fold portal leaves of it. */
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/ThrowableProjectile;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;", ordinal = 0))
    private Vec3 fenvilia$step(Vec3 movement) {
        // Ordinal 0 limits this to the first getDeltaMovement call in tick; any later read in the
        // same tick gets the entity's stored movement.
        return ProjectileTimeSteps.movement((ThrowableProjectile) (Object) this, movement, true);
    }

    /**
     * Every literal with exactly this double value in tick is replaced by the drag
     * ProjectileTimeSteps gives for this projectile.
     */
    @ModifyConstant(method = "tick", constant = @Constant(doubleValue = 0.9900000095367432D))
    private double fenvilia$drag(double drag) {
        return ProjectileTimeSteps.drag((ThrowableProjectile) (Object) this, drag);
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/ThrowableProjectile;getGravity()D"))
    private double fenvilia$gravity(ThrowableProjectile projectile, Operation<Double> gravity) {
        // The original getGravity is never called, so the projectile's gravity comes wholly from
        // ProjectileTimeSteps.
        return ProjectileTimeSteps.gravity(projectile, true);
    }
}
