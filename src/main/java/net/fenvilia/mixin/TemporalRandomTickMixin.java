/*
 * Cancels random block ticks at positions where TemporalFields gives a work rate of 0. Random
 * ticks are also cancelled for crops, nether wart and saplings wherever
 * TemporalFields.reverseGrowth holds. All other random ticks run normally.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.spacetime.TemporalFields;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class TemporalRandomTickMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void fenvilia$stop(ServerLevel level, BlockPos position, RandomSource random, CallbackInfo inject) {
        if (TemporalFields.workRate(level, position) == 0) {
            inject.cancel();
            return;
        }

        // The cast works because the mixin target is the block state base, so this is the state
        // being ticked.
        Block block = ((BlockState) (Object) this).getBlock();
        // The block type is tested first, so reverseGrowth is consulted only for the three plant
        // types.
        if (
                (
                        block instanceof CropBlock
                                || block instanceof NetherWartBlock
                                || block instanceof SaplingBlock
                )
                        && TemporalFields.reverseGrowth(level, position)
        ) {
            inject.cancel();
        }
    }
}
