/*
 * Runs a ticking block entity's ticker a variable number of times per server tick, using the rate
 * TemporalFields gives for its position. Client-side ticks pass straight through. On the server, a
 * rate of 0 runs nothing and a rate of 3 runs the ticker up to three times. Each run after the
 * first needs TemporalWork.extra to agree. The loop stops early once the entity is removed, its
 * block state no longer suits its type, or another block entity occupies the position.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.TemporalWork;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
abstract class TemporalBlockEntityMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntityTicker;tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private void fenvilia$work(
            BlockEntityTicker<?> ticker,
            Level level,
            BlockPos position,
            BlockState state,
            BlockEntity entity,
            Operation<Void> work
    ) {
        if (level.isClientSide()) {
            work.call(ticker, level, position, state, entity);
            return;
        }

        int rate = TemporalFields.workRate(level, position);
        for (int i = 0; i < rate && !entity.isRemoved(); i++) {
            if (i != 0 && !TemporalWork.extra(level)) {
                break;
            }

            // The first run reuses the caller's state. Later runs re-read it, because the previous
            // run may have changed the block.
            BlockState current = i == 0 ? state : level.getBlockState(position);
            // Breaking here keeps a replaced or invalidated block entity from being ticked again
            // with a state that no longer belongs to it.
            if (!entity.getType().isValid(current) || level.getBlockEntity(position) != entity) {
                break;
            }
            work.call(ticker, level, position, current, entity);
        }
    }
}
