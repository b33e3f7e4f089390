/*
 * A facing block whose integer kind, fixed at construction, selects its codec, shape, light
 * dampening and menu page. Every kind creates a SerumProcessor block entity. An empty-hand use on
 * the server opens a ResearchInstrumentMenu bound to this kind and position. The menu's page is
 * then serialised into the data sent to the client.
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.fenvilia.research.InstrumentPage;
import net.fenvilia.research.ResearchInstrumentMenu;
import net.fenvilia.research.SerumProcessor;

/** Directional research instrument; {@code kind} selects the instrument. */
public final class ResearchInstrumentBlock extends HorizontalDirectionalBlock implements EntityBlock {
  /**
   * There is one codec per kind because simpleCodec decodes only the properties. Each codec
   * rebuilds the block with its fixed kind number.
   */
  private static final MapCodec<ResearchInstrumentBlock> SPECTRAL =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 0));
  private static final MapCodec<ResearchInstrumentBlock> CENTRIFUGE =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 1));
  private static final MapCodec<ResearchInstrumentBlock> BEACON =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 2));
  private static final MapCodec<ResearchInstrumentBlock> SEQUENCER =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 3));
  private static final MapCodec<ResearchInstrumentBlock> REACTOR =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 4));
  private static final MapCodec<ResearchInstrumentBlock> MICROSCOPE =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 5));
  private static final MapCodec<ResearchInstrumentBlock> OSCILLOSCOPE =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 6));
  private static final MapCodec<ResearchInstrumentBlock> CHROMATOGRAPHY =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 7));
  private static final MapCodec<ResearchInstrumentBlock> THERMAL =
      simpleCodec(p -> new ResearchInstrumentBlock(p, 8));

  /**
   * Only 0 to 8 are handled. The constructor accepts any value, but for other values codec()
   * throws IllegalStateException.
   */
  public final int kind;

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new SerumProcessor(pos, state);
  }

  public ResearchInstrumentBlock(Properties properties, int kind) {
    super(properties);
    this.kind = kind;
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  @Override
  protected MapCodec<? extends net.minecraft.world.level.block.HorizontalDirectionalBlock> codec() {
    // Maps kind to its codec, so kind 5 returns MICROSCOPE.
    return switch (kind) {
      case 0 -> SPECTRAL;
      case 1 -> CENTRIFUGE;
      case 2 -> BEACON;
      case 3 -> SEQUENCER;
      case 4 -> REACTOR;
      case 5 -> MICROSCOPE;
      case 6 -> OSCILLOSCOPE;
      case 7 -> CHROMATOGRAPHY;
      case 8 -> THERMAL;
      default -> throw new IllegalStateException("Unknown instrument");
    };
  }

  @Override
  protected int getLightDampening(BlockState state) {
    // Kind 2 has a light dampening of 0, so light passes through it. Every other kind keeps the
    // inherited value.
    return kind == 2 ? 0 : super.getLightDampening(state);
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // Shapes are in pixel units and ignore facing. Kind 6 is 11 pixels high, and kinds 3, 4, 7 and
    // 8 are full height with a one-pixel inset on each side.
    if (kind == 6) return box(1, 0, 1, 15, 11, 15);
    if (kind == 7 || kind == 8) return box(1, 0, 1, 15, 16, 15);
    if (kind == 3) return box(1, 0, 1, 15, 16, 15);
    if (kind == 4) return box(1, 0, 1, 15, 16, 15);
    // Kinds 5, 2 and 1 join a base to a narrower column. For kind 5 that is a 14x3x12 base under
    // an 8x12x8 column reaching height 15.
    if (kind == 5) {
      return Shapes.or(
          box(1, 0, 2, 15, 3, 14),
          box(4, 3, 4, 12, 15, 12)
      );
    }
    if (kind == 2) {
      return Shapes.or(
          box(2, 0, 2, 14, 3, 14),
          box(5, 3, 5, 11, 13, 11)
      );
    }
    if (kind == 1) {
      return Shapes.or(
          box(1, 0, 1, 15, 9, 15),
          box(3, 9, 3, 13, 13, 13)
      );
    }
    // Kind 0 and any unlisted kind get a full-width box one pixel short of the top.
    return box(0, 0, 0, 16, 15, 16);
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
    // The menu opens only on the server, while the client just returns SUCCESS.
    if (player instanceof ServerPlayer) {
      player.openMenu(new MenuProvider() {
        @Override
        public Component getDisplayName() {
          // The title key combines the block prefix with the menu id for this kind.
          return Component.translatable(
              "block.fenvilia." + ResearchInstrumentMenu.id(kind)
          );
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inventory, Player viewer) {
          // ContainerLevelAccess binds the menu to this level and position.
          return new ResearchInstrumentMenu(
              id,
              inventory,
              kind,
              ContainerLevelAccess.create(level, pos)
          );
        }

        @Override
        public void writeClientSideData(
            AbstractContainerMenu menu,
            RegistryFriendlyByteBuf buffer
        ) {
          // The cast holds because createMenu above always builds a ResearchInstrumentMenu, and
          // its page is what the client receives.
          InstrumentPage.write(buffer, ((ResearchInstrumentMenu) menu).page());
        }
      });
    }
    return InteractionResult.SUCCESS;
  }
}
