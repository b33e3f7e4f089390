/*
 * Lets TemporalHistory observe what a server explosion breaks and drops. The whole block pass runs
 * inside TemporalHistory.explosionBatch, and each block hit in it is checked with
 * TemporalHistory.watching. Unwatched positions are hit as usual. A watched position gets an
 * ExplosionCapture opened before the hit and closed after it, and every stack the hit drops is
 * reported to that capture.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerExplosion.class)
abstract class TemporalExplosionMixin {
    @WrapMethod(method = "interactWithBlocks")
    private void fenvilia$batch(List<BlockPos> blocks, Operation<Void> interact) {
        // Wrapping the whole method places every block hit of one explosion inside a single batch
        // call.
        TemporalHistory.explosionBatch(() -> interact.call(blocks));
    }

    @WrapOperation(
            method = "interactWithBlocks",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;onExplosionHit(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/Explosion;Ljava/util/function/BiConsumer;)V"
            )
    )
    private void fenvilia$block(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            Explosion explosion,
            BiConsumer<ItemStack, BlockPos> collector,
            Operation<Void> hit
    ) {
        if (!TemporalHistory.watching(level, position)) {
            hit.call(state, level, position, explosion, collector);
            return;
        }

        // Try-with-resources closes the capture even if the hit throws, so a capture never stays
        // open past its own block.
        try (TemporalHistory.ExplosionCapture entry = new TemporalHistory.ExplosionCapture(level, position, state)) {
            hit.call(state, level, position, explosion, (BiConsumer<ItemStack, BlockPos>) (drop, dropPosition) -> {
                entry.output(drop);
                // Every drop still reaches the explosion's own collector, so the capture only
                // observes the items and does not take them away.
                collector.accept(drop, dropPosition);
            });
        }
    }
}
