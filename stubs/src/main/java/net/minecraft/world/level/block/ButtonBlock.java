// Stand-in for Minecraft's ButtonBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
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
        return state.getValue(POWERED) ? 15 : 0;
    }

    /** The player presses the button. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!level.isClientSide()) if (!state.getValue(POWERED)) press(state, level, pos, player);
        // Success even when already pressed, where Minecraft answers a pressed button with
        // consume.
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

    /** How long a press keeps the button on, in ticks. */
    private final int ticksToStayPressed;

    /** A button that stays on for {@code ticksToStayPressed} ticks after a press. */
    public ButtonBlock(int ticksToStayPressed, Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWERED, false).setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE,
                net.minecraft.world.level.block.state.properties.AttachFace.WALL));
        this.ticksToStayPressed = ticksToStayPressed;
    }

    /** Turns the button on, tells the neighbours and schedules its release. */
    public void press(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // This stub plays no click sound and sends no game event, unlike Minecraft's press and
        // release.
        net.minecraft.world.level.block.state.BlockState pressed = state.setValue(POWERED, true);
        level.setBlock(pos, pressed, Block.UPDATE_ALL);
        updateNeighbours(pressed, level, pos);
        level.scheduleTick(pos, this, ticksToStayPressed);
    }

    /** The scheduled release: a pressed button turns off again. */
    @Override
    protected void tick(net.minecraft.world.level.block.state.BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        if (!state.getValue(POWERED)) return;
        net.minecraft.world.level.block.state.BlockState released = state.setValue(POWERED, false);
        level.setBlock(pos, released, Block.UPDATE_ALL);
        updateNeighbours(released, level, pos);
    }

    /** A button that stays on for 20 ticks after a press. */
    public ButtonBlock(Properties properties) {
        this(20, properties);
    }

}
