/*
 * A low, horizontally facing block that owns an AITerminal block entity and opens the terminal
 * menu to server-side players who pass its access checks. Placement turns the front toward the
 * placer, and every state uses the same fixed box shape. An empty-hand use reads the block entity
 * at the clicked position and checks its chip, the player's permission and the pulse state. It
 * then either sends a refusal message or opens a TerminalMenu, also writing the position into the
 * buffer sent to the client.
 */
package net.fenvilia.block;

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
import net.fenvilia.ai.AITerminal;
import net.fenvilia.ai.TerminalMenu;
import net.fenvilia.power.ElectromagneticPulse;

/** Interactive access to the terminal AI. */
public final class AITerminalBlock extends HorizontalDirectionalBlock implements EntityBlock {
  public static final MapCodec<AITerminalBlock> CODEC = simpleCodec(AITerminalBlock::new);
  /**
   * In pixel units this is a 14x6x14 box centred on the block, so the terminal fills the lower
   * 6/16 of its cell whatever its facing.
   */
  private static final VoxelShape SHAPE = box(1, 0, 1, 15, 6, 15);

  public AITerminalBlock(Properties properties) {
    super(properties);
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  @Override
  protected MapCodec<? extends net.minecraft.world.level.block.HorizontalDirectionalBlock> codec() {
    return CODEC;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The placer's view direction is reversed, so a player looking north places a terminal whose
    // front faces south, toward them.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected VoxelShape getShape(
      BlockState state,
      BlockGetter level,
      BlockPos pos,
      CollisionContext context
  ) {
    return SHAPE;
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new AITerminal(pos, state);
  }

  @Override
  protected InteractionResult useWithoutItem(
      BlockState state,
      Level level,
      BlockPos pos,
      Player player,
      BlockHitResult hit
  ) {
    // On the client, or where the position holds no AITerminal, this returns SUCCESS without doing
    // anything, so only the server decides access.
    if (!(player instanceof ServerPlayer serverPlayer)
        || !(level.getBlockEntity(pos) instanceof AITerminal terminal)) {
      return InteractionResult.SUCCESS;
    }
    // Because && binds tighter than ||, access is refused when a non-empty chip is present and the
    // player is not allowed, or whenever the pulse blocks the player's devices. An empty chip
    // alone never refuses.
    if (!terminal.chip().isEmpty() && !terminal.allowed(serverPlayer)
        || ElectromagneticPulse.blocksDevices(serverPlayer)) {
      serverPlayer.sendSystemMessage(Component.literal("AI access unavailable."));
    } else {
      // The position goes both into the server-side menu and into the extra-data buffer, so the
      // client can build its menu for the same terminal.
      serverPlayer.openMenu(
          new SimpleMenuProvider(
              (id, inventory, viewer) -> new TerminalMenu(id, inventory, pos),
              Component.literal("AI Terminal")
          ),
          buffer -> buffer.writeBlockPos(pos)
      );
    }
    return InteractionResult.SUCCESS;
  }
}
