/*
 * Defines a horizontally facing block backed by an AssemblyBench block entity. Placing it turns it
 * toward the placer. Using it with an empty hand on the server opens AssemblyMenu for that
 * position when the bench reports it usable.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Horizontal block exposing the Assembly Bench menu. */
public final class ReactorConstructorBlock extends HorizontalDirectionalBlock implements EntityBlock {

	/**
	 * Codec the block registry requires, built from properties alone.
	 */
	public static final MapCodec<ReactorConstructorBlock> CODEC = simpleCodec(ReactorConstructorBlock::new);

	public ReactorConstructorBlock(Properties properties) {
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
		// Opposite of the placer's horizontal direction, so the front faces the player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Inset one pixel on each horizontal side and two pixels short of a full block's height.
		return Block.box(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AssemblyBench(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
	                                           Player player, BlockHitResult hit) {
		// Only on the server, and only when the block entity at pos is an AssemblyBench that
		// allows this player.
		if (player instanceof ServerPlayer serverPlayer
				&& level.getBlockEntity(pos) instanceof AssemblyBench bench && bench.usable(serverPlayer)) {
			// Writes pos to the open-menu buffer so the client side can build its menu for the
			// same block.
			serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
					new AssemblyMenu(containerId, inventory, pos),
					Component.literal("Arc Reactor Constructor")), data -> data.writeBlockPos(pos));
		}
		// Returns SUCCESS on both sides, even when no menu opened.
		return InteractionResult.SUCCESS;
	}
}
