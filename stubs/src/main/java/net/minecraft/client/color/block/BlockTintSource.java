// Stand-in for Minecraft's BlockTintSource: only the members Fenvilia uses.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Gives a block model layer its ARGB tint. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
