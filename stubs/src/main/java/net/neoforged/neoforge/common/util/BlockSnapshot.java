// Stand-in for NeoForge's BlockSnapshot: only the members Fenvilia uses.
package net.neoforged.neoforge.common.util;

/** The block state at one position, captured so a change can be rolled back. */
public class BlockSnapshot {
    private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.level.block.state.BlockState state;

    private BlockSnapshot(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /** Captures the state now at {@code pos}. */
    public static BlockSnapshot create(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        // Keeps only the state, while NeoForge also captures the block entity's data and the
        // update flags.
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    /** The captured state. */
    public net.minecraft.world.level.block.state.BlockState getState() {
        return state;
    }

    public net.minecraft.core.BlockPos getPos() {
        return pos;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getDimension() {
        return dimension;
    }
}
