/*
 * Builds a 2 wide, 3 tall, 2 deep multiblock from twelve states of this block. Each part stores
 * its offset from the root in X, Y and Z, so any part can find the root through anchor. Placement
 * first checks all twelve cells, then setPlacedBy fills in the eleven non-root parts. updateShape
 * turns a part into air when a cell inside its box stops being this block, so removing one part
 * clears its neighbours in turn. Only the root holds the ExosuitStand block entity, and clicks on
 * any part are routed to it.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ExosuitStandBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Offsets from the root part: X and Z range 0 to 1 and Y ranges 0 to 2, giving twelve parts
     * for each facing.
     */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 1);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 2);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 1);
    public static final MapCodec<ExosuitStandBlock> CODEC = simpleCodec(ExosuitStandBlock::new);

    public ExosuitStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the root part, facing north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(X, 0).setValue(Y, 0).setValue(Z, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, X, Y, Z);
    }

    /**
     * Only the part with all three offsets at zero counts as the root, and only it gets a block
     * entity (see newBlockEntity).
     */
    public static boolean root(BlockState state) {
        return state.getValue(X) == 0 && state.getValue(Y) == 0 && state.getValue(Z) == 0;
    }

    // Position of the root part of the 2x3x2 structure this state belongs to.
    public static BlockPos anchor(BlockPos position, BlockState state) {
        // Example: a part at (10, 65, 4) with X=1, Y=2, Z=0 has its anchor at (9, 63, 4).
        return position.offset(-state.getValue(X), -state.getValue(Y), -state.getValue(Z));
    }

    /**
     * Returns true only when origin holds a root part and every one of the twelve cells is loaded
     * and equals that root's state with the matching offsets. A different facing, an unloaded
     * chunk or a missing part makes it false.
     */
    public static boolean complete(Level level, BlockPos origin) {
        BlockState base = level.getBlockState(origin);
        if (!(base.getBlock() instanceof ExosuitStandBlock) || !root(base)) return false;
        for (int y = 0; y < 3; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            BlockPos position = origin.offset(x, y, z);
            // Whole-state equality compares FACING as well, so a part from another stand facing a
            // different way does not match.
            if (!level.hasChunkAt(position) || !level.getBlockState(position).equals(base.setValue(X, x).setValue(Y, y).setValue(Z, z))) return false;
        }
        return true;
    }
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked cell becomes the root, and the structure always extends toward +x, +y and
        // +z, whatever the facing.
        BlockPos anchor = context.getClickedPos();
        for (int y = 0; y < 3; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            BlockPos position = anchor.offset(x, y, z);
            // Any cell at or above the build limit, outside the world border, in an unloaded chunk
            // or not replaceable refuses the placement by returning null.
            if (position.getY() >= context.getLevel().getMaxY()
                    || !context.getLevel().getWorldBorder().isWithinBounds(position)
                    || !context.getLevel().hasChunkAt(position)
                    || !context.getLevel().getBlockState(position).canBeReplaced(context)) return null;
        }
        // The front faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity by, ItemStack stack) {
        // Only the server writes the extra parts, and they reach clients through the
        // UPDATE_CLIENTS flag.
        if (level.isClientSide()) return;
        // x + y + z != 0 skips the root, which the placement has already set, so eleven parts are
        // written here.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) if (x + y + z != 0)
            level.setBlock(position.offset(x, y, z), state.setValue(X, x).setValue(Y, y).setValue(Z, z), Block.UPDATE_CLIENTS);
        // Neighbour notifications are sent once, from the root, after all parts exist.
        level.updateNeighborsAt(position, this);
    }

    // Any part breaks when a neighbour inside the same structure is no longer part of it.
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos position,
                                     Direction direction, BlockPos neighbourPosition, BlockState neighbourState, RandomSource random) {
        // Cells are inside this structure when they lie within [anchor, anchor + (2, 3, 2)).
        // Example: the Y=2 part above a Y=1 part is removed, so the neighbour state is air and
        // this part also becomes air. Neighbours outside the box fall through to the default
        // handling.
        BlockPos anchor = anchor(position, state);
        if (neighbourPosition.getX() >= anchor.getX() && neighbourPosition.getX() < anchor.getX() + 2
                && neighbourPosition.getY() >= anchor.getY() && neighbourPosition.getY() < anchor.getY() + 3
                && neighbourPosition.getZ() >= anchor.getZ() && neighbourPosition.getZ() < anchor.getZ() + 2
                && !neighbourState.is(this)) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, position, direction, neighbourPosition, neighbourState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // When a player who prevents drops breaks a non-root part, the root is set straight to air
        // instead of being removed through a shape update. The remaining parts then clear through
        // updateShape.
        if (!level.isClientSide() && player.preventsBlockDrops()) {
            BlockPos anchor = anchor(position, state);
            if (!position.equals(anchor)) level.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) { return root(state) ? new ExosuitStand(position, state) : null; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // Runs only on the server. It resolves the block entity at the anchor, so clicking any
        // part reaches the root's stand.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(anchor(position, state)) instanceof ExosuitStand exosuitStand) {
            // Undressing takes precedence: the menu opens only when the player wears no stand
            // parts and the stand is usable. The root position is written to the buffer so the
            // client can build the same StandMenu.
            if (exosuitStand.hasWornParts(serverPlayer)) exosuitStand.undress(serverPlayer);
            else if (exosuitStand.usable(serverPlayer))
                serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, opener) ->
                        new StandMenu(id, inventory, exosuitStand.getBlockPos()), Component.literal("Exosuit Stand")),
                        buffer -> buffer.writeBlockPos(exosuitStand.getBlockPos()));
        }
        // Returns SUCCESS on both sides even when nothing happened, so the click is consumed.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The top layer (Y=2) has an outline 3/16 of a block tall. The lower two layers have
        // full-cube outlines.
        return Block.box(0, 0, 0, 16, state.getValue(Y) == 2 ? 3 : 16, 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // No part has collision, so entities pass through the stand.
        return Shapes.empty();
    }
}
