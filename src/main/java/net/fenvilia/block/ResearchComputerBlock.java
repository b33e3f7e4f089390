/*
 * Defines a horizontally facing block that opens the research computer menu when used without an
 * item. On the server, use builds the menu's first page through ResearchComputerData.page for the
 * using player. That page is then sent to the client through writeClientSideData. openMenu hands
 * writeClientSideData the same menu that createMenu returned, so the page the client decodes is
 * the one the server menu holds.
 */
package net.fenvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.fenvilia.research.ComputerPage;
import net.fenvilia.research.ResearchComputerData;
import net.fenvilia.research.ResearchComputerMenu;

/** Directional research computer; using it opens the computer's first tab. */
public final class ResearchComputerBlock extends HorizontalDirectionalBlock {
    /** Codec that rebuilds the block from its properties. */
    public static final MapCodec<ResearchComputerBlock> CODEC = simpleCodec(ResearchComputerBlock::new);

    /**
     * Creates the research computer block.
     *
     * @param properties the block properties
     */
    public ResearchComputerBlock(Properties properties) {
        super(properties);
        // Registered states start facing north; placement replaces this with a facing derived from
        // the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The shared codec only carries block properties, since the block keeps no fields of its
        // own.
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here, because setValue throws for a property the state definition
        // lacks, which would break the constructor and placement.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer: a player looking east places the block facing west.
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
        // A client-side player skips this branch, so the menu and its page are built only on the
        // server.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    // This translatable key is the title the menu screen shows.
                    return Component.translatable("block.fenvilia.research_computer");
                }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inventory, Player viewer) {
                    // The first page is the serum tab (0) with its first entry selected; its
                    // container id is this menu's, so later pages reach the same menu.
                    return new ResearchComputerMenu(
                            id,
                            inventory,
                            ContainerLevelAccess.create(level, pos),
                            ResearchComputerData.page(serverPlayer, id, 0, 0)
                    );
                }

                @Override
                public void writeClientSideData(
                        AbstractContainerMenu menu,
                        RegistryFriendlyByteBuf buffer
                ) {
                    // The client factory reads this page with ComputerPage.read. The cast holds
                    // because createMenu always returns a ResearchComputerMenu.
                    ComputerPage.write(buffer, ((ResearchComputerMenu) menu).page());
                }
            });
        }
        // SUCCESS is returned on both sides, so the interaction is consumed even where no menu was
        // opened.
        return InteractionResult.SUCCESS;
    }
}
