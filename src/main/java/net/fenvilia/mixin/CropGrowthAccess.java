/*
 * Exposes CropBlock's static getGrowthSpeed so other code can get a crop's growth speed at a
 * position.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CropBlock.class)
public interface CropGrowthAccess {
    @Invoker("getGrowthSpeed")
    static float fenvilia$speed(BlockState state, BlockGetter level, BlockPos pos) {
        // This body never runs, because Mixin replaces it with a call to the target method.
        throw new AssertionError();
    }
}
