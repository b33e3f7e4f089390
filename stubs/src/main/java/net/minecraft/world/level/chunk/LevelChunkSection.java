// Stand-in for Minecraft's LevelChunkSection: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The 16x16x16 block states of one section of a chunk. */
public class LevelChunkSection {
    /** Whether any block in the section takes random ticks. */
    public boolean isRandomlyTickingBlocks() {
        for (BlockState state : states) if (state != null && state.isRandomlyTicking()) return true;
        return false;
    }

    private final BlockState[] states = new BlockState[4096];

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** The state at section-local coordinates (0 to 15 each); air where nothing is set. */
    /** Whether every block of the section is air. */
    public boolean hasOnlyAir() {
        for (BlockState state : states) if (state != null && !state.isAir()) return false;
        return true;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        states[index(x, y, z)] = state;
    }

    /** Whether any state in the section, air included, may pass {@code test}. */
    public boolean maybeHas(Predicate<BlockState> test) {
        boolean hasAir = false;
        for (BlockState state : states) {
            if (state == null) hasAir = true;
            else if (test.test(state)) return true;
        }
        return hasAir && test.test(Blocks.AIR.defaultBlockState());
    }
}
