/*
 * Wraps the container-spilling helper so that TemporalHistory takes part in each spill of a
 * container at a block position.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.fenvilia.power.spacetime.TemporalHistory;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Containers.class)
abstract class TemporalContainerDropsMixin {
    /** The items a watched container spills are recorded by the histories that watch it. */
    @WrapMethod(method = "dropContents(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/Container;)V")
    private static void fenvilia$spill(Level level, BlockPos pos, Container container, Operation<Void> drop) {
        // The original drop is not run here but passed on as a callback. Whether and when the
        // items spill therefore depends on containerDrops calling it.
        TemporalHistory.containerDrops(level, pos, container, () -> drop.call(level, pos, container));
    }
}
