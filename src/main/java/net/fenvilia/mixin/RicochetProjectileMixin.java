/*
 * Skips the custom projectile's block-hit handling while PrecisionShots.bouncing reports it
 * bouncing, so a ricocheting shot does not run the block impact.
 */
package net.fenvilia.mixin;

import net.minecraft.world.phys.BlockHitResult;
import net.fenvilia.weapon.PrecisionShots;
import net.threetag.palladium.entity.CustomProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CustomProjectile.class)
abstract class RicochetProjectileMixin {
    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true)
    private void fenvilia$skipReflectedImpact(BlockHitResult hit, CallbackInfo ci) {
        // Cancelling at the head skips the whole onHitBlock body, not only part of it.
        if (PrecisionShots.bouncing((CustomProjectile) (Object) this)) ci.cancel();
    }
}
