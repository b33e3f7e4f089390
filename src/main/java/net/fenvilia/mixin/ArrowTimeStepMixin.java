/*
 * Hooks AbstractArrow's tick so its flight movement, air drag and gravity come from
 * ProjectileTimeSteps, and lets that code ask through AirborneArrow whether the arrow is in
 * flight.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ProjectileTimeSteps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AbstractArrow.class)
abstract class ArrowTimeStepMixin implements ProjectileTimeSteps.AirborneArrow {
    /**
     * Bound to AbstractArrow's own method when the mixin is applied, so this abstract declaration
     * needs no body.
     */
    @Shadow public abstract boolean isInGround();

    /** An arrow flies while it sticks in no block. */
    @Override
    public boolean fenvilia$airborne() {
        return !isInGround();
    }

    /** The flight step covers the arrow's scaled time step, and only what a fold portal leaves of it. */
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/arrow/AbstractArrow;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;", ordinal = 0))
    private Vec3 fenvilia$step(Vec3 movement) {
        // Casting through Object gets past the compiler, which does not know this class becomes
        // the arrow; only the first getDeltaMovement call in tick is changed.
        return ProjectileTimeSteps.movement((AbstractArrow) (Object) this, movement, false);
    }

    /**
     * Every use of this drag literal in tick, the float 0.99 widened to double, is passed through
     * ProjectileTimeSteps.
     */
    @ModifyConstant(method = "tick", constant = @Constant(doubleValue = 0.9900000095367432D))
    private double fenvilia$drag(double drag) {
        return ProjectileTimeSteps.drag((AbstractArrow) (Object) this, drag);
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/arrow/AbstractArrow;getGravity()D"))
    private double fenvilia$gravity(AbstractArrow arrow, Operation<Double> gravity) {
        return ProjectileTimeSteps.gravity(arrow, false);
    }
}
