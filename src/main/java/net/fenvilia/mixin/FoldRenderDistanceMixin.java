/*
 * Caps the effective render distance at 3 chunks while FoldViews.rendering is set; for example, 12
 * becomes 3 and 2 stays 2. At all other times the value is unchanged.
 */
package net.fenvilia.mixin;

import net.minecraft.client.Options;
import net.fenvilia.client.FoldViews;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Options.class)
abstract class FoldRenderDistanceMixin {
    @Inject(method = "getEffectiveRenderDistance", at = @At("RETURN"), cancellable = true)
    private void fenvilia$foldDistance(CallbackInfoReturnable<Integer> callback) {
        if (FoldViews.rendering) callback.setReturnValue(Math.min(3, callback.getReturnValue()));
    }
}
