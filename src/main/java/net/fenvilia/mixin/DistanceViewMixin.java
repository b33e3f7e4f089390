/*
 * Frame extraction is bracketed for DistanceLoop. DistanceLoop.begin runs with the partial tick
 * when camera extraction starts, and DistanceLoop.restore runs when extract returns, so each begin
 * is paired with a restore.
 */
package net.fenvilia.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.fenvilia.client.DistanceLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class DistanceViewMixin {

    @Inject(method = "extractCamera", at = @At("HEAD"))
    private void fenvilia$distanceView(DeltaTracker delta, float partial, float entityPartial, CallbackInfo ci) {
        DistanceLoop.begin(partial);
    }

    @Inject(method = "extract", at = @At("RETURN"))
    private void fenvilia$restoreView(CallbackInfo ci) {
        DistanceLoop.restore();
    }
}
