// Stand-in for Minecraft's RedstoneWireEvaluator: only the members Fenvilia uses.
package net.minecraft.world.level.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Works out the power a redstone wire should carry: block power beside it, or the strongest adjoining wire less one. */
public class RedstoneWireEvaluator {
    private final RedStoneWireBlock wireBlock;

    public RedstoneWireEvaluator(RedStoneWireBlock wireBlock) {
        this.wireBlock = wireBlock;
    }

    /** The power the wire at {@code pos} should have, 0 to 15. */
    public int calculateTargetStrength(Level level, BlockPos pos) {
        int blockSignal = wireBlock.getBlockSignal(level, pos);
        if (blockSignal == 15) return 15;
        return Math.max(blockSignal, getIncomingWireSignal(level, pos) - 1);
    }

    /** The strongest power of the wires beside {@code pos}, and of those one block up or down next to it. */
    private int getIncomingWireSignal(Level level, BlockPos pos) {
        int strongest = 0;
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos beside = pos.relative(side);
            strongest = Math.max(strongest, wirePower(level.getBlockState(beside)));
            // Counts wires one up or down even through solid blocks; the game checks the blocks
            // between.
            strongest = Math.max(strongest, wirePower(level.getBlockState(beside.above())));
            strongest = Math.max(strongest, wirePower(level.getBlockState(beside.below())));
        }
        return strongest;
    }

    private int wirePower(BlockState state) {
        return state.getBlock() == wireBlock ? state.getValue(RedStoneWireBlock.POWER) : 0;
    }
}
