// Stand-in for Minecraft's SignalGetter: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface SignalGetter extends net.minecraft.world.level.BlockGetter {
    /** The power the block at {@code pos} sends toward {@code direction}. */
    default int getSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        // Unlike Minecraft, a solid block does not pass on the strong power it gets from its
        // neighbours; only the block's own signal counts.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** The strong power the block at {@code pos} sends toward {@code direction}. */
    default int getDirectSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    /**
     * The power a side input (of a comparator or repeater) reads from {@code pos}: a wire's
     * power, or a source's strong power; with {@code onlyDiodes} only diodes count, and the
     * stand-in has none.
     */
    default int getControlInputSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, boolean onlyDiodes) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        if (onlyDiodes) return 0;
        if (state.getBlock() instanceof net.minecraft.world.level.block.RedStoneWireBlock) {
            return state.getValue(net.minecraft.world.level.block.RedStoneWireBlock.POWER);
        }
        return state.isSignalSource() ? getDirectSignal(pos, direction) : 0;
    }

    /** Whether any neighbour powers {@code pos}. */
    default boolean hasNeighborSignal(net.minecraft.core.BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    /** The strongest power any neighbour sends into {@code pos}. */
    default int getBestNeighborSignal(net.minecraft.core.BlockPos pos) {
        int best = 0;
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) return 15;
        }
        return best;
    }
}
