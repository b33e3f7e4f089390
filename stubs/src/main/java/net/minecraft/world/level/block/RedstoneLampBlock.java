// Stand-in for Minecraft's RedstoneLampBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

/** A lamp that is lit while a neighbour powers it, and goes out four ticks after the power ends. */
public class RedstoneLampBlock extends net.minecraft.world.level.block.Block {
    public static final net.minecraft.world.level.block.state.properties.Property<Boolean> LIT =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public RedstoneLampBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected void neighborChanged(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, Block neighborBlock, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        boolean lit = state.getValue(LIT);
        if (lit && !level.hasNeighborSignal(pos)) level.scheduleTick(pos, this, 4);
        else if (!lit && level.hasNeighborSignal(pos)) level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_CLIENTS);
    }

    /** The scheduled check: a lit lamp with no power goes out. */
    @Override
    protected void tick(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        if (state.getValue(LIT) && !level.hasNeighborSignal(pos)) level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_CLIENTS);
    }
}
