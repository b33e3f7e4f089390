/*
 * Provides a single block whose block entity is a Mark6DressingStation and which draws its baked
 * model. Using it with an empty hand on the server opens a DressingMenu for its own position, but
 * only when that station reports the player as usable.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class DressingPlatform3Block extends BaseEntityBlock {
	/**
	 * Built by simpleCodec from the Properties constructor and returned by codec().
	 */
	public static final MapCodec<DressingPlatform3Block> CODEC = simpleCodec(DressingPlatform3Block::new);

	public DressingPlatform3Block(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new Mark6DressingStation(position, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
		// Only a ServerPlayer passes the check, so the menu opens on the server alone. The block
		// entity must also be a Mark6DressingStation that accepts this player.
		if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(position) instanceof Mark6DressingStation station && station.usable(serverPlayer))
			serverPlayer.openMenu(new SimpleMenuProvider((id, playerInventory, menuPlayer) -> new DressingMenu(id, playerInventory, position), Component.literal("Exosuit Dresser III")), buffer -> {
				// The extra menu data is the position followed by a flag. This block writes true,
				// while DressingPlatformBlock writes false.
				buffer.writeBlockPos(position);
				buffer.writeBoolean(true);
			});
		// SUCCESS is returned on both sides whether or not a menu opened.
		return InteractionResult.SUCCESS;
	}
}
