/*
 * Forces the signal a redstone wire receives from neighbouring wire to a RemoteRedstone override
 * when one exists at the position, cancelling vanilla's evaluation at its head.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.redstone.RedstoneWireEvaluator;
import net.fenvilia.cybernetics.RemoteRedstone;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RedstoneWireEvaluator.class)
public abstract class RedstoneFieldWireMixin {
    // A remote redstone override replaces the wire's incoming signal.
    @Inject(method = "getIncomingWireSignal", at = @At("HEAD"), cancellable = true)
    private void fenvilia$fieldWire(Level level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // A null result means no override, and vanilla computes the incoming signal. Unlike the
        // electrical hooks, which only raise, an override may be lower than vanilla's value.
        Integer forced = RemoteRedstone.override(level, pos);
        if (forced != null) cir.setReturnValue(forced);
    }
}
