/*
 * Two-block bench that faces the player who places it. The clicked position holds the LEFT half,
 * which alone carries the AssemblyBench block entity, and the RIGHT half sits beside it. other()
 * maps either half to its partner and anchor() maps either half to the LEFT one, so placement,
 * breakage, shape updates and menu opening all work from that pairing. A half turns to air once
 * its partner is gone or stops matching, and using either half opens the menu for the LEFT half's
 * bench.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class AssemblyBenchBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public enum Part implements StringRepresentable { LEFT, RIGHT;
        @Override
        public String getSerializedName() {
            // Block states store this as "left" or "right"; Locale.ROOT keeps the lowercase form
            // independent of the system locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final MapCodec<AssemblyBenchBlock> CODEC = simpleCodec(AssemblyBenchBlock::new);

    public AssemblyBenchBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // Every state needs both properties set; new states start as LEFT, and
        // getStateForPlacement keeps that for the clicked position.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.LEFT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING comes from HorizontalDirectionalBlock; both properties must be registered here or
        // getValue and setValue on them fail.
        builder.add(FACING, PART);
    }

    /**
     * The LEFT half steps one block counter-clockwise of FACING and the RIGHT half one block
     * clockwise. For FACING NORTH, LEFT at (0,64,0) pairs with (-1,64,0) to the west, and RIGHT
     * there steps east back to (0,64,0).
     */
    public static BlockPos other(BlockPos position, BlockState state) {
        Direction direction = state.getValue(FACING).getCounterClockWise();
        return position.relative(state.getValue(PART) == Part.LEFT ? direction : direction.getOpposite());
    }

    /**
     * The LEFT half is the anchor because only it gets a block entity; a RIGHT position resolves
     * to its partner.
     */
    public static BlockPos anchor(BlockPos position, BlockState state) {
        return state.getValue(PART) == Part.LEFT ? position : other(position, state);
    }

    /**
     * True only when the position holds a LEFT bench whose partner is loaded and is a RIGHT half
     * of the same block with the same FACING. The chunk check avoids reading an unloaded partner
     * position.
     */
    public static boolean complete(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (!(state.getBlock() instanceof AssemblyBenchBlock) || state.getValue(PART) != Part.LEFT) return false;
        BlockPos secondary = other(position, state);
        if (!level.hasChunkAt(secondary)) return false;
        BlockState partner = level.getBlockState(secondary);
        return partner.is(state.getBlock()) && partner.getValue(PART) == Part.RIGHT && partner.getValue(FACING) == state.getValue(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is set opposite the player's horizontal look, so the bench faces them.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        BlockPos secondary = other(context.getClickedPos(), state);
        // Returning null cancels placement when the partner position is unloaded or holds a block
        // this placement cannot replace.
        boolean room = context.getLevel().hasChunkAt(secondary)
                && context.getLevel().getBlockState(secondary).canBeReplaced(context);
        return room ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide()) {
            // Only the server creates the RIGHT half, copying FACING; getStateForPlacement already
            // checked that this spot can be replaced.
            level.setBlock(other(position, state), state.setValue(PART, Part.RIGHT), Block.UPDATE_ALL);
            level.updateNeighborsAt(position, this);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos position, Direction direction, BlockPos otherPosition, BlockState otherState, RandomSource random) {
        // If the partner position changes to anything but the opposite half with the same FACING,
        // this half becomes air, so breaking one half removes the other. Changes at any other
        // position fall through to the default handling.
        if (otherPosition.equals(other(position, state)) && (!otherState.is(this)
                || otherState.getValue(PART) == state.getValue(PART) || otherState.getValue(FACING) != state.getValue(FACING))) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, position, direction, otherPosition, otherState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // When the player's breaks drop nothing, as in creative mode, the partner is removed
        // directly with UPDATE_SUPPRESS_DROPS so it cannot drop an item either.
        if (!level.isClientSide() && player.preventsBlockDrops()) {
            BlockPos secondary = other(position, state);
            if (level.getBlockState(secondary).is(this))
                level.setBlock(secondary, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Only LEFT halves get an AssemblyBench; the RIGHT half has none and is reached through
        // anchor().
        return state.getValue(PART) == Part.LEFT ? new AssemblyBench(position, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player,
            BlockHitResult hit) {
        // Either half resolves to the LEFT position, so both open the same bench.
        BlockPos anchor = anchor(position, state);
        // The menu opens only on the server, and only when the anchor holds an AssemblyBench whose
        // usable() check passes. The anchor is written to the buffer so the client menu finds the
        // same bench, and the title depends on advanced().
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(anchor) instanceof AssemblyBench bench
                && bench.usable(serverPlayer))
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new AssemblyMenu(id, inventory, anchor),
                    Component.literal(bench.advanced() ? "Advanced Exosuit Constructor" : "Exosuit Assembly Bench")
            ), buffer -> buffer.writeBlockPos(anchor));
        // SUCCESS is returned on both sides whether or not a menu opened, so the click is consumed
        // either way.
        return InteractionResult.SUCCESS;
    }
}
