/*
 * Block for the Mark 5 suitcase, holding the horizontal facing that the block entity stores parts
 * for. Placing it copies the item's parts into the new Mark5Suitcase. Sneak-use packs the case
 * back into an item and removes the block; plain use asks the case to start dressing the player.
 * The model is never drawn, and collision drops away while a session occupies the case.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Mark5SuitcaseBlock extends HorizontalDirectionalBlock implements EntityBlock {
	public static final MapCodec<Mark5SuitcaseBlock> CODEC = simpleCodec(Mark5SuitcaseBlock::new);

	public Mark5SuitcaseBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Faces the placer's horizontal look direction.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new Mark5Suitcase(pos, state);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer,
							ItemStack stack) {
		// Server only; the parts then reach clients through the block update that insert triggers.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Mark5Suitcase station) {
			station.insert(stack);
		}
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The dressing player is held over the case's own position, so the case has no collision
		// while occupied.
		return level.getBlockEntity(pos) instanceof Mark5Suitcase station && station.occupied() ? Shapes.empty() : getShape(state, level, pos, context);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Fixed flat box in pixels, 15.6 wide, 3.5 tall and 11 deep, the same for every facing.
		return Block.box(0.2d, 0.0d, 2.5d, 15.8d, 3.5d, 13.5d);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos clickedPos, Player user,
											   BlockHitResult hit) {
		if (user instanceof ServerPlayer player && level.getBlockEntity(clickedPos) instanceof Mark5Suitcase station) {
			// For an incomplete set take returns EMPTY; setting air then runs
			// preRemoveSideEffects, which drops the loose parts.
			if (player.isShiftKeyDown() && !station.occupied()) {
				ItemStack stack = station.take();
				// A packed case that does not fit in the inventory is dropped at the player.
				if (!stack.isEmpty() && !player.getInventory().add(stack)) {
					player.drop(stack, false);
				}
				level.setBlock(clickedPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			} else {
				// The result of begin is ignored; the interaction reports SUCCESS either way, and
				// on the client nothing runs.
				station.begin(player);
			}
		}
		return InteractionResult.SUCCESS;
	}
}
