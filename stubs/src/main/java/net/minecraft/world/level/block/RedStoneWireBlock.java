// Stand-in for Minecraft's RedStoneWireBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends net.minecraft.world.level.block.Block {
    /** Off while the wire asks its neighbours for power, so it does not count its own. */
    private boolean shouldSignal = true;
    private final net.minecraft.world.level.redstone.RedstoneWireEvaluator evaluator = new net.minecraft.world.level.redstone.RedstoneWireEvaluator(this);

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Only POWER here; Minecraft also has the four side connection properties.
        builder.add(POWER);
    }

    @Override
    protected boolean isSignalSource(net.minecraft.world.level.block.state.BlockState state) {
        return shouldSignal;
    }

    /** The wire's power, to every side but from below. */
    @Override
    protected int getSignal(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        // Ignores connections; Minecraft gives 0 toward a side the wire does not connect to.
        return !shouldSignal || direction == net.minecraft.core.Direction.DOWN ? 0 : state.getValue(POWER);
    }

    @Override
    protected void onPlace(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, boolean movedByPiston) {
        if (!level.isClientSide() && oldState.getBlock() != this) updatePowerStrength(level, pos, state);
    }

    @Override
    protected void neighborChanged(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, Block neighborBlock, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (!level.isClientSide()) updatePowerStrength(level, pos, state);
    }

    /** Sets the wire's power to what the evaluator works out, telling the neighbours when it changed. */
    private void updatePowerStrength(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        int target = evaluator.calculateTargetStrength(level, pos);
        if (state.getValue(POWER) != target && level.getBlockState(pos) == state) {
            level.setBlock(pos, state.setValue(POWER, target), Block.UPDATE_ALL);
        }
    }

    /** The strongest power the blocks around the wire give it, not counting wires. */
    public int getBlockSignal(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        shouldSignal = false;
        try {
            return level.getBestNeighborSignal(pos);
        } finally {
            shouldSignal = true;
        }
    }
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POWER = net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER;

    public RedStoneWireBlock(Properties properties) {
        super(properties);
    }
}
