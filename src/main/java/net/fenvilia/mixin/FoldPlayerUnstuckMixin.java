/*
 * Post-processes LocalPlayer.suffocatesAt. A true result is rechecked against the player's own
 * slightly shrunk bounding box and cleared when that box is near a fold opening yet touches no
 * suffocating block.
 */
package net.fenvilia.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.fenvilia.power.spacetime.FoldTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
abstract class FoldPlayerUnstuckMixin {
    // Near a fold opening, only real overlap of the body with a suffocating block counts.
    @Inject(method = "suffocatesAt", at = @At("RETURN"), cancellable = true)
    private void fenvilia$actualBody(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        // Shrinking by 1e-5 keeps faces that only touch a neighbouring block from counting as
        // overlap.
        AABB body = player.getBoundingBox().deflate(1.0E-5);
        // Only true is ever changed, and only to false; the queried pos plays no part in the
        // recheck.
        if (callback.getReturnValue() && FoldTraversal.nearOpening(player.level(), body)
                && !player.level().collidesWithSuffocatingBlock(player, body)) {
            callback.setReturnValue(false);
        }
    }
}
