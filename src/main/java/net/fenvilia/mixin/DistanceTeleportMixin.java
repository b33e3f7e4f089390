/*
 * DistanceMotion is told after any entity teleports, whether by plain coordinates or by a teleport
 * transition.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.fenvilia.power.spacetime.DistanceMotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class DistanceTeleportMixin {

    @Inject(method = "teleportTo(DDD)V", at = @At("RETURN"))
    private void fenvilia$teleport(double x, double y, double z, CallbackInfo ci) {
        // This runs at RETURN, so the entity is already at its new coordinates when DistanceMotion
        // is told.
        DistanceMotion.teleported((Entity) (Object) this);
    }

    @Inject(method = "teleport", at = @At("RETURN"))
    private void fenvilia$transition(TeleportTransition transition, CallbackInfoReturnable<Entity> ci) {
        // A null result is not reported; only a returned entity counts as a completed teleport.
        if (ci.getReturnValue() != null) DistanceMotion.teleported((Entity) (Object) this);
    }
}
