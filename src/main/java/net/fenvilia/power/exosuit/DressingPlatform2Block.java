/*
 * Builds the platform from one placed block: each cell stores its grid position in X and Z, and
 * the clicked block becomes the anchor at (2, 2) and carries the Mark4 station. Placement checks
 * the whole footprint first, then setPlacedBy fills in the other 35 cells. A horizontal neighbour
 * change schedules a tick that, if the grid is no longer complete, breaks the anchor with drops
 * and removes the rest, and breaking any cell by hand does the same.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Six-by-six circular dressing platform; the block at x=2, z=2 holds the station. */
public final class DressingPlatform2Block extends BaseEntityBlock {
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 5);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 5);
    public static final MapCodec<DressingPlatform2Block> CODEC = simpleCodec(DressingPlatform2Block::new);
    /**
     * Built once per cell; together the shapes form a disc of radius 48 pixels (three blocks), 2
     * pixels high, centred where cells 2 and 3 meet on both axes.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[6][6];
    static {
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++) {
            VoxelShape shape = Shapes.empty();
            for (int row = 0; row < 16; row++) {
                // centre is the row's z distance from the disc centre and extent is the half chord
                // there, shifted into this cell and cut to 0..16. Example: cell (2, 2) row 0 gives
                // centre -15.5, extent about 45.4, start 0, end 16, a full row; cell (0, 0) row 0
                // gives start about 41.1 and end 16, so no box.
                double centre = z * 16 + row + 0.5 - 48;
                double extent = Math.sqrt(48 * 48 - centre * centre);
                double start = Math.max(0, 48 - extent - x * 16), end = Math.min(16, 48 + extent - x * 16);
                if (end > start) shape = Shapes.or(shape, Block.box(start, 0, row, end, 2, row + 1));
            }
            SHAPES[x][z] = shape.optimize();
        }
    }

    public DressingPlatform2Block(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(X, 2).setValue(Z, 2));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(X, Z); }

    public static BlockPos anchor(BlockPos pos, BlockState state) {
        // Steps back to the anchor from any cell; for example, the cell at X 5, Z 0 finds the
        // anchor three blocks west and two blocks south.
        return pos.offset(2 - state.getValue(X), 0, 2 - state.getValue(Z));
    }

    public static boolean root(BlockState state) { return state.getValue(X) == 2 && state.getValue(Z) == 2; }

    public boolean complete(LevelReader level, BlockPos anchor) {
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++)
            if (!level.getBlockState(anchor.offset(x - 2, 0, z - 2)).equals(defaultBlockState().setValue(X, x).setValue(Z, z)))
                return false;
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Offsets -2 to 3 match the grid around the anchor; a position outside the world border,
        // in an unloaded chunk or not replaceable cancels placement by returning null.
        for (int x = -2; x <= 3; x++) for (int z = -2; z <= 3; z++) {
            BlockPos pos = context.getClickedPos().offset(x, 0, z);
            if (!context.getLevel().getWorldBorder().isWithinBounds(pos) || !context.getLevel().hasChunkAt(pos)
                    || !context.getLevel().getBlockState(pos).canBeReplaced(context)) return null;
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos anchor, BlockState state, LivingEntity by, ItemStack stack) {
        if (level.isClientSide()) return;
        // Neighbour updates are skipped for the 35 cells and are sent once from the anchor
        // afterwards.
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++) if (x != 2 || z != 2)
            level.setBlock(anchor.offset(x - 2, 0, z - 2), state.setValue(X, x).setValue(Z, z), Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(anchor, this);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(X)][state.getValue(Z)];
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState,
                                     RandomSource random) {
        // Only horizontal changes matter, and the completeness check is deferred to tick one game
        // tick later rather than run inside the update.
        if (direction.getAxis().isHorizontal()) ticks.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor carries a block entity; the other 35 cells have none.
        return root(state) ? new Mark4DressingStation(pos, state) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player by,
                                               BlockHitResult hit) {
        // Any cell leads to the anchor's station, and the menu opens only on the server and only
        // when the station's usable check passes.
        if (by instanceof ServerPlayer player
            && level.getBlockEntity(anchor(pos, state)) instanceof Mark4DressingStation station
            && station.usable(player)) {
            // The trailing true tells the client-side menu to use the Mark4 rules.
            player.openMenu(new SimpleMenuProvider((id, inv, ignored) ->
                new DressingMenu(id, inv, station.getBlockPos()),
                Component.literal("Exosuit Dressing Platform II")),
                buf -> { buf.writeBlockPos(station.getBlockPos()); buf.writeBoolean(true); });
        }
        return InteractionResult.SUCCESS;
    }

    private void clear(Level level, BlockPos anchor, BlockPos except) {
        for (int x = 0; x < 6; x++) for (int z = 0; z < 6; z++) {
            BlockPos current = anchor.offset(x - 2, 0, z - 2);
            BlockState old = level.getBlockState(current);
            // Only cells of this block whose own anchor is this anchor are removed, so the blocks
            // of an adjacent platform stay.
            if (!current.equals(except) && old.is(this) && anchor(current, old).equals(anchor))
                level.setBlock(current, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player by) {
        if (!level.isClientSide()) {
            BlockPos anchor = anchor(pos, state);
            // Drops are skipped when the player prevents block drops.
            if (!pos.equals(anchor)) level.destroyBlock(anchor, !by.preventsBlockDrops()); // clears the station
            // The broken cell itself is excluded, because the normal break removes it.
            clear(level, anchor, pos);
        }
        return super.playerWillDestroy(level, pos, state, by);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos anchor = anchor(pos, state);
        if (!complete(level, anchor)) {
            if (level.getBlockState(anchor).is(this) && root(level.getBlockState(anchor)))
                level.destroyBlock(anchor, true); // clears the station
            // All remaining cells of this platform are then set to air, whether or not the anchor
            // was still present.
            clear(level, anchor, null);
        }
    }
}
