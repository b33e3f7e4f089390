/*
 * DistanceMotion is told after a server player teleports, whether by plain coordinates or by a
 * teleport transition.
 */
package net.fenvilia.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.fenvilia.power.spacetime.DistanceMotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class DistancePlayerTeleportMixin {

    /**
     * This fires after the coordinate teleport has finished, so DistanceMotion sees the player at
     * the destination.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("RETURN"))
    private void fenvilia$teleport(double x, double y, double z, CallbackInfo ci) {
        DistanceMotion.teleported((ServerPlayer) (Object) this);
    }

    @Inject(method = "teleport", at = @At("RETURN"))
    private void fenvilia$transition(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
        // Only a non-null result counts as a completed transition, so a null return reports
        // nothing.
        if (ci.getReturnValue() != null) DistanceMotion.teleported((ServerPlayer) (Object) this);
    }
}
