/*
 * Holds back scheduled block and fluid ticks at positions with a work rate of 0. Each such tick is
 * scheduled again one game tick later and the current one is cancelled. The tick therefore stays
 * pending and runs on the first tick after the rate is no longer 0.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.fenvilia.power.spacetime.TemporalFields;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class TemporalScheduledTickMixin {
    @Inject(method = "tickBlock", at = @At("HEAD"), cancellable = true)
    private void fenvilia$block(BlockPos position, Block block, CallbackInfo tick) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (TemporalFields.workRate(level, position) == 0) {
            // Rescheduling before cancelling is what keeps the tick from being lost once this run
            // is skipped.
            level.scheduleTick(position, block, 1);
            tick.cancel();
        }
    }

    @Inject(method = "tickFluid", at = @At("HEAD"), cancellable = true)
    private void fenvilia$fluid(BlockPos position, Fluid fluid, CallbackInfo tick) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (TemporalFields.workRate(level, position) == 0) {
            // The fluid path mirrors the block path, rescheduling with the fluid instead of the
            // block.
            level.scheduleTick(position, fluid, 1);
            tick.cancel();
        }
    }
}
