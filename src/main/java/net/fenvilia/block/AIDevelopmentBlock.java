package net.fenvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.fenvilia.ai.DevelopmentMenu;

/** Directional station where AI cores are built and bound; using it opens the development menu. */
public final class AIDevelopmentBlock extends HorizontalDirectionalBlock {
    /** Codec that rebuilds the block from its properties. */
    public static final MapCodec<AIDevelopmentBlock> CODEC = simpleCodec(AIDevelopmentBlock::new);

    /**
     * Creates the AI development station block.
     *
     * @param properties the block properties
     */
    public AIDevelopmentBlock(Properties properties) {
        super(properties);
        // Facing starts as north and placement overrides it. FACING has to be registered in
        // createBlockStateDefinition first, or this setValue throws.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This block has no state other than FACING. Its codec and the placement rule both depend
        // on it being registered here.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look, so the front faces the player who
        // placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // The menu is only opened on the server; the client factory reads no buffer data.
        // DevelopmentMenu itself refuses work under an EMP, stasis or freeze.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, viewer) -> new DevelopmentMenu(
                            id, inventory, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.fenvilia.ai_development_station")));
        }
        // Both sides return SUCCESS, so the client swings the hand even though only the server
        // opens the menu.
        return InteractionResult.SUCCESS;
    }
}
