/*
 * Builds a 5x5 platform out of one block type. Every cell's state records its grid column X and
 * row Z (0–4) and a shared facing. The center cell (2,2) is the root and is the only cell that
 * gets a DressingStation block entity. Placement checks the whole area plus headroom, setPlacedBy
 * fills in the other 24 cells, and updateShape turns a cell into air when an in-grid neighbour
 * stops matching, so losing one cell collapses the rest. anchor() maps any cell back to the
 * center; use, breaking and DressingStation rely on it to find the station.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public final class DressingPlatformBlock extends HorizontalDirectionalBlock implements EntityBlock {
	/**
	 * X and Z give a cell's place in the grid, where 0..4 means an offset of -2..+2 from the
	 * center.
	 */
	public static final IntegerProperty X = IntegerProperty.create("x", 0, 4);
	public static final IntegerProperty Z = IntegerProperty.create("z", 0, 4);
	public static final MapCodec<DressingPlatformBlock> CODEC = simpleCodec(DressingPlatformBlock::new);

	public DressingPlatformBlock(Properties properties) {
		super(properties);
		// getStateForPlacement starts from this default, so the block a player places is always
		// the center cell.
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(X, 2).setValue(Z, 2));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, X, Z);
	}

	public static boolean root(BlockState state) {
		return state.getValue(X) == 2 && state.getValue(Z) == 2;
	}

	// Position of the center cell of the 5x5 platform
	public static BlockPos anchor(BlockPos position, BlockState state) {
		// Moves from a cell to the center. For example, the cell X=0,Z=4 at (10,64,10) is offset
		// by (2,0,-2), giving (12,64,8).
		return position.offset(2 - state.getValue(X), 0, 2 - state.getValue(Z));
	}

	/**
	 * The anchor must be a root cell of this block. After that, all 25 cells must be loaded and
	 * equal the anchor state with only X and Z replaced, so facing must match too. Any unloaded
	 * cell makes the platform incomplete.
	 */
	public static boolean complete(Level level, BlockPos anchorPosition) {
		var anchorState = level.getBlockState(anchorPosition);
		if (!(anchorState.getBlock() instanceof DressingPlatformBlock) || !root(anchorState))
			return false;

		for (int x = 0; x < 5; x++)
			for (int z = 0; z < 5; z++) {
				var cell = anchorPosition.offset(x - 2, 0, z - 2);
				if (!level.hasChunkAt(cell) || !level.getBlockState(cell).equals(anchorState.setValue(X, x).setValue(Z, z)))
					return false;
			}
		return true;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		var position = context.getClickedPos();
		// The clicked position becomes the center. Every cell of the 5x5 around it must lie inside
		// the world border, be loaded and be replaceable; otherwise null cancels the placement.
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++) {
				var cell = position.offset(x, 0, z);
				if (!context.getLevel().getWorldBorder().isWithinBounds(cell) || !context.getLevel().hasChunkAt(cell) || !context.getLevel().getBlockState(cell).canBeReplaced(context))
					return null;
			}
		// Only the center column is checked for headroom: the two blocks above it must be
		// replaceable and below the build limit.
		for (int y = 1; y <= 2; y++)
			if (position.getY() + y >= context.getLevel().getMaxY() || !context.getLevel().getBlockState(position.above(y)).canBeReplaced(context))
				return null;
		// Facing is set opposite to the placer's horizontal direction.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
		// The cells are filled on the server only; clients receive them through UPDATE_CLIENTS.
		if (level.isClientSide())
			return;
		// UPDATE_CLIENTS sends the change to clients without neighbour updates, so half-built cells
		// do not tear each other down; a single update follows at the center.
		for (int x = 0; x < 5; x++)
			for (int z = 0; z < 5; z++)
				if (x != 2 || z != 2)
					level.setBlock(position.offset(x - 2, 0, z - 2), state.setValue(X, x).setValue(Z, z), Block.UPDATE_CLIENTS);
		// The loop skipped the center because the placed block already holds X=2,Z=2 there.
		level.updateNeighborsAt(position, this);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos position, Direction direction, BlockPos neighbor, BlockState neighborState, RandomSource random) {
		var anchorPosition = anchor(position, state);
		// Converts the neighbour into grid coordinates around the anchor. For example, an east
		// neighbour of cell X=4 gives x=5, which is outside the grid.
		int x = neighbor.getX() - anchorPosition.getX() + 2;
		int z = neighbor.getZ() - anchorPosition.getZ() + 2;
		// Neighbours on another Y level or outside the grid fall through to the default. An
		// in-grid neighbour must be this block with the expected X, Z and facing; any mismatch
		// turns this cell to air, which then fails the same check for its own neighbours.
		if (neighbor.getY() != anchorPosition.getY() || x < 0 || x >= 5 || z < 0 || z >= 5 || neighborState.is(this) && neighborState.getValue(X) == x && neighborState.getValue(Z) == z && neighborState.getValue(FACING) == state.getValue(FACING))
			return super.updateShape(state, level, ticks, position, direction, neighbor, neighborState, random);
		return Blocks.AIR.defaultBlockState();
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
		// When a player who prevents drops breaks a non-center cell, the center is removed with
		// full updates. This also removes its DressingStation and starts the collapse of the
		// remaining cells.
		if (!level.isClientSide() && player.preventsBlockDrops()) {
			var anchorPosition = anchor(position, state);
			if (!anchorPosition.equals(position))
				level.setBlock(anchorPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
		return super.playerWillDestroy(level, position, state, player);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		// Only the root cell gets a block entity; every other cell returns null.
		return root(state) ? new DressingStation(position, state) : null;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
		// Using any cell opens the station at the anchor, so all 25 cells share one station and
		// one menu position.
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(anchor(position, state)) instanceof DressingStation station && station.usable(serverPlayer))
			serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new DressingMenu(id, inventory, station.getBlockPos()), Component.literal("Exosuit Dressing Platform")), buffer -> {
				buffer.writeBlockPos(station.getBlockPos());
				buffer.writeBoolean(false);
			});
		return InteractionResult.SUCCESS;
	}
}
