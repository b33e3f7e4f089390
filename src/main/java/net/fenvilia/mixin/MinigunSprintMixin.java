/*
 * Stops a player from starting to sprint while Minigun.restricted reports them restricted, by
 * cancelling setSprinting at its head.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.weapon.Minigun;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class MinigunSprintMixin {
    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void fenvilia$minigun(boolean sprint, CallbackInfo ci) {
        // Only requests to start sprinting are cancelled. setSprinting(false) always runs, so a
        // restricted player can still stop, and entities that are not players are never affected.
        if (sprint && (Object) this instanceof Player p
                && Minigun.restricted(p)) ci.cancel();
    }
}
