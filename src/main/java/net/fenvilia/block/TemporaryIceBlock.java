/*
 * Temporary ice whose placement clears any record for its position and schedules a tick 1200 ticks
 * later. Its tick hands restoration to FrozenTerrain.expire, and its removal drops the record.
 */
package net.fenvilia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class TemporaryIceBlock extends Block {
  public static final MapCodec<TemporaryIceBlock> CODEC = simpleCodec(TemporaryIceBlock::new);

  public TemporaryIceBlock(Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<? extends net.minecraft.world.level.block.Block> codec() { return CODEC; }

  @Override
  protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
    // This runs only on the server for a real placement, not for a state change within this block.
    // forget runs first, so without a later remember the block expires as plain ice and is
    // removed.
    if (level instanceof ServerLevel server && !oldState.is(this)) {
      FrozenTerrain.forget(server, pos);
      server.scheduleTick(pos, this, 1_200);
    }
  }

  @Override
  protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    // Restores the recorded state, removes unrecorded ice, or waits again if the record is not yet
    // due.
    FrozenTerrain.expire(level, pos);
  }

  @Override
  protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    // Dropping the record here keeps it from outliving the ice. The super call keeps the normal
    // neighbour handling.
    FrozenTerrain.forget(level, pos);
    super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
  }
}
