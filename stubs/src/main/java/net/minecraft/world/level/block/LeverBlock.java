// Stand-in for Minecraft's LeverBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class LeverBlock extends net.minecraft.world.level.block.Block {
    /** The horizontal direction the front of the block faces. */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;

    /** Whether the block gives power. */
    public static final net.minecraft.world.level.block.state.properties.Property<Boolean> POWERED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(FACING, POWERED, net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE);
    }

    @Override
    protected boolean isSignalSource(net.minecraft.world.level.block.state.BlockState state) {
        return true;
    }

    /** Full power (15) to every side while powered. */
    @Override
    protected int getSignal(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        // Only this weak signal exists in the stub, since getDirectSignal is not overridden; the
        // game's lever also gives strong power 15 to the block it hangs on.
        return state.getValue(POWERED) ? 15 : 0;
    }

    /** The player pulls the lever. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!level.isClientSide()) pull(state, level, pos, player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Tells the neighbours of the block and of the block it hangs on that its power changed. */
    private void updateNeighbours(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.core.Direction support = switch (state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> net.minecraft.core.Direction.DOWN;
            case CEILING -> net.minecraft.core.Direction.UP;
            case WALL -> state.getValue(FACING).getOpposite();
        };
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(support), this);
    }

    /** Flips the lever between on and off and tells the neighbours. */
    public void pull(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.level.block.state.BlockState pulled = state.setValue(POWERED, !state.getValue(POWERED));
        // The game also plays a click sound and sends a game event on each pull; this stub only
        // sets the state and updates neighbours.
        level.setBlock(pos, pulled, Block.UPDATE_ALL);
        updateNeighbours(pulled, level, pos);
    }

    public LeverBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWERED, false).setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE,
                net.minecraft.world.level.block.state.properties.AttachFace.WALL));
    }

}
