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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.fenvilia.research.LaboratoryMenu;
import net.fenvilia.research.SerumProcessor;

/**
 * Directional laboratory station. With {@code synthesis} false it is the potion research station,
 * which holds a {@link SerumProcessor} for its batches; with {@code synthesis} true it is the serum
 * synthesizer, which holds no block entity.
 */
public final class LaboratoryBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /** One codec for each mode, so that a decoded block keeps its mode. */
    private static final MapCodec<LaboratoryBlock> RESEARCH = simpleCodec(p -> new LaboratoryBlock(p, false));
    /**
     * simpleCodec hands over only the properties, so the mode has to be fixed inside each codec. A
     * single codec would decode every station as the same mode.
     */
    private static final MapCodec<LaboratoryBlock> SYNTHESIS = simpleCodec(p -> new LaboratoryBlock(p, true));

    /** True for the serum synthesizer, false for the potion research station. */
    public final boolean synthesis;

    /**
     * Creates a laboratory station.
     *
     * @param properties the block properties
     * @param synthesis true for the serum synthesizer, false for the potion research station
     */
    public LaboratoryBlock(Properties properties, boolean synthesis) {
        super(properties);
        this.synthesis = synthesis;
        // Facing starts as north; getStateForPlacement turns it to face the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Choosing the codec by mode lets an encoded block decode back with the same synthesis
        // flag.
        return synthesis ? SYNTHESIS : RESEARCH;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The potion research station holds the processor that LaboratoryMenu looks up at its position;
     * the synthesizer has none (SerumProcessor.TYPE does not list it as a valid block).
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Returning null gives the synthesizer no block entity. Only the research station gets a
        // SerumProcessor.
        return synthesis ? null : new SerumProcessor(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // The menu is only opened on the server; the client factory reads no buffer data. The
        // client also gets SUCCESS, so the hand still swings.
        if (player instanceof ServerPlayer serverPlayer) {
            // The title key comes from the mode: block.fenvilia.serum_synthesizer or
            // block.fenvilia.potion_research_station.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, viewer) -> new LaboratoryMenu(
                            id, inventory, synthesis, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.fenvilia."
                            + (synthesis ? "serum_synthesizer" : "potion_research_station"))));
        }
        return InteractionResult.SUCCESS;
    }
}
