/*
 * Keeps, per chunk, the block states that temporary ice replaced, each with an absolute game-time
 * expiry, and turns each ice block back into its recorded state once it is due. Records live in a
 * chunk data attachment keyed by the packed position, so they are saved and reloaded with the
 * chunk. remember writes entries, and forget deletes them, dropping the attachment once it is
 * empty. expire and thaw restore blocks. On chunk load, a listener replaces the chunk's pending
 * ice ticks with ones rebuilt from the stored expiries, restores overdue blocks and drops entries
 * whose ice is gone.
 */
package net.fenvilia.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.registry.FenviliaBlocks;

/** Persistent, load/unload-resilient cryokinesis terrain ownership with time-based restoration. */
public final class FrozenTerrain {
  /** Stored original state data, including the restoration expiry. */
  public record Original(BlockState state, long expires) {
    public static final Codec<Original> CODEC = RecordCodecBuilder.create(
        instance -> instance.group(
                BlockState.CODEC.fieldOf("state").forGetter(Original::state),
                Codec.LONG.fieldOf("expires").forGetter(Original::expires)
            )
            .apply(instance, Original::new)
    );
  }

  private static final DeferredRegister<AttachmentType<?>> TYPES =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
  /**
   * The attachment defaults to an empty HashMap. On decode the map is wrapped in a new HashMap so
   * that put and remove keep working, and on save Map::copyOf takes a snapshot.
   */
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Original>>>
      ORIGINALS = TYPES.register(
          "cryokinesis/original_blocks",
          () -> AttachmentType.<Map<String, Original>>builder(HashMap<String, Original>::new)
              .serialize(Codec.unboundedMap(Codec.STRING, Original.CODEC)
                  .<Map<String, Original>>xmap(HashMap<String, Original>::new, Map::copyOf)
                  .fieldOf("blocks"))
              .build()
      );

  private FrozenTerrain() { }

  /**
   * The key is the decimal form of BlockPos.asLong, and the load listener reverses it with
   * BlockPos.of(Long.parseLong(key)).
   */
  private static String key(BlockPos pos) { return Long.toString(pos.asLong()); }

  /** Tracks an original terrain state, due for restoration 1200 ticks from now. */
  public static void remember(ServerLevel level, BlockPos pos, BlockState original) {
    // At game time 5000 this records an expiry of 6200.
    remember(level, pos, new Original(original, level.getGameTime() + 1_200));
  }

  /** Stores an original state record in the chunk holding the position. */
  public static void remember(ServerLevel level, BlockPos pos, Original original) {
    LevelChunk chunk = level.getChunkAt(pos);
    // A later record for the same position replaces the earlier one. markUnsaved makes sure the
    // change is written with the chunk.
    chunk.getData(ORIGINALS).put(key(pos), original);
    chunk.markUnsaved();
  }

  public static void forget(ServerLevel level, BlockPos pos) {
    // An unloaded chunk is left alone rather than loaded just to delete an entry.
    if (!level.hasChunkAt(pos)) return;
    LevelChunk chunk = level.getChunkAt(pos);
    if (chunk.hasData(ORIGINALS) && chunk.getData(ORIGINALS).remove(key(pos)) != null) {
      // Removing the empty attachment leaves chunks with no frozen terrain carrying no data, so
      // hasData stays false for them.
      if (chunk.getData(ORIGINALS).isEmpty()) chunk.removeData(ORIGINALS);
      chunk.markUnsaved();
    }
  }

  /**
   * Restores one due block, or reschedules its tick for the remaining recorded time, capped at 1200.
   */
  public static void expire(ServerLevel level, BlockPos pos) {
    LevelChunk chunk = level.getChunkAt(pos);
    // The record is read before the checks below because forget deletes it.
    Original remembered =
        chunk.hasData(ORIGINALS) ? chunk.getData(ORIGINALS).get(key(pos)) : null;
    // A block that is no longer ice means the record is stale, so it is dropped and nothing is
    // restored.
    if (!level.getBlockState(pos).is(FenviliaBlocks.ICE_BLOCK.get())) {
      forget(level, pos);
      return;
    }
    // A record that is not yet due waits again, at most 1200 ticks per wait. With 3000 ticks left
    // this waits 1200, then checks again.
    if (remembered != null && remembered.expires > level.getGameTime()) {
      level.scheduleTick(
          pos,
          FenviliaBlocks.ICE_BLOCK.get(),
          (int) Math.min(1_200, remembered.expires - level.getGameTime())
      );
      return;
    }
    forget(level, pos);
    // Without a record the ice is simply removed instead of being restored.
    if (remembered == null) level.removeBlock(pos, false);
    else level.setBlock(pos, remembered.state, Block.UPDATE_ALL);
  }

  /** Immediately restores the original state of an ice block, regardless of its expiry. */
  public static void thaw(ServerLevel level, BlockPos pos) {
    // Unlike expire, thaw never loads the chunk and ignores the expiry.
    if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(FenviliaBlocks.ICE_BLOCK.get())) {
      return;
    }
    LevelChunk chunk = level.getChunkAt(pos);
    Original remembered =
        chunk.hasData(ORIGINALS) ? chunk.getData(ORIGINALS).get(key(pos)) : null;
    forget(level, pos);
    if (remembered == null) level.removeBlock(pos, false);
    else level.setBlock(pos, remembered.state, Block.UPDATE_ALL);
  }

  /**
   * Registers the attachment type on the given bus and the chunk-load listener on the game bus.
   */
  public static void register(IEventBus bus) {
    TYPES.register(bus);
    NeoForge.EVENT_BUS.addListener(
        ChunkEvent.Load.class,
        event -> {
          // Only full chunks in a server level are handled.
          if (!(event.getChunk() instanceof LevelChunk chunk)
              || !(chunk.getLevel() instanceof ServerLevel level)) {
            return;
          }
          level.getServer().execute(
              () -> {
                // Runs later on the server thread, so skip chunks that are no longer loaded.
                if (!chunk.hasData(ORIGINALS)
                    || level.getChunkSource().getChunkNow(chunk.getPos().x(), chunk.getPos().z())
                        != chunk) {
                  return;
                }
                // A snapshot is taken because forget and expire remove entries from the live map
                // during this loop.
                Map<String, Original> remembered = Map.copyOf(chunk.getData(ORIGINALS));
                // Ice ticks at recorded positions are dropped, so the delays computed below
                // replace those saved with the chunk.
                if (chunk.getBlockTicks()
                    instanceof LevelChunkTicks<net.minecraft.world.level.block.Block> ticks) {
                  ticks.removeIf(
                      tick -> tick.type() == FenviliaBlocks.ICE_BLOCK.get()
                          && remembered.containsKey(key(tick.pos()))
                  );
                }
                for (var entry : remembered.entrySet()) {
                  BlockPos pos = BlockPos.of(Long.parseLong(entry.getKey()));
                  if (!level.getBlockState(pos).is(FenviliaBlocks.ICE_BLOCK.get())) {
                    forget(level, pos);
                  } else if (entry.getValue().expires <= level.getGameTime()) {
                    expire(level, pos);
                  } else {
                    // The remaining time is clamped to 1..1200. An expiry of 7000 at game time
                    // 6500 schedules a tick in 500.
                    level.scheduleTick(
                        pos,
                        FenviliaBlocks.ICE_BLOCK.get(),
                        Math.clamp(entry.getValue().expires - level.getGameTime(), 1, 1_200)
                    );
                  }
                }
                chunk.markUnsaved();
              }
          );
        }
    );
  }
}
