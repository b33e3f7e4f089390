/*
 * After each server-side chunk block change, passes the position, the replaced state and the state
 * now in the chunk to TemporalHistory and then to AIStorageIndex.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.fenvilia.ai.AIStorageIndex;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class TemporalHistoryBlocksMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void fenvilia$history(
            BlockPos position,
            BlockState state,
            int flags,
            CallbackInfoReturnable<BlockState> set
    ) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        // Calls that return null are skipped, as are client-side chunks. The non-null return value
        // is the state that was replaced.
        if (set.getReturnValue() != null && chunk.getLevel() instanceof ServerLevel level) {
            // The new state is read back from the chunk rather than taken from the state argument,
            // so both receivers see what the chunk actually holds.
            TemporalHistory.changed(level, position, set.getReturnValue(), chunk.getBlockState(position));
            AIStorageIndex.changed(level, position, set.getReturnValue(), chunk.getBlockState(position));
        }
    }
}
