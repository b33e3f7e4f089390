/*
 * Keeps chunks loaded while leases on them are open, using reference-counted chunk tickets of a
 * type registered here. Opening a lease adds one reference per (level, chunk) key, and a key's
 * first reference adds a radius-0 ticket. Closing the lease removes its references, and the last
 * one removes the ticket. A listener re-adds the ticket for every referenced chunk after each
 * server tick. Another listener closes the leases left open when their server stops. Requests and
 * closes must run on the server thread, because the shared maps are plain collections with no
 * locking.
 */
package net.fenvilia.power.spacetime;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ChunkRetention {
  private record Key(ServerLevel level, ChunkPos chunk) {}
  /**
   * A key is present only while its count is at least 1. Its presence is what refresh and
   * activeChunks read.
   */
  private static final Map<Key, Integer> REFERENCES = new HashMap<>();
  /**
   * Open leases are kept so that server stop can close any a caller never closed.
   */
  private static final Set<Lease> LEASES = Collections.newSetFromMap(new IdentityHashMap<>());
  private static final DeferredRegister<TicketType> TYPES =
      DeferredRegister.create(Registries.TICKET_TYPE, "fenvilia");
  private static final Supplier<TicketType> TYPE = TYPES.register("space_time_world_changes",
      () -> new TicketType(100L, 10));

  private ChunkRetention() {}

  public static void register(IEventBus bus) {
    TYPES.register(bus);
    // Tickets time out, so they are renewed every server tick while referenced.
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> refresh(event.getServer()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
      // A copy is iterated because close removes the lease from LEASES.
      for (var lease : List.copyOf(LEASES))
        if (lease.level.getServer() == event.getServer()) lease.close();
    });
  }

  private static void thread(ServerLevel level) {
    if (!level.getServer().isSameThread())
      throw new IllegalStateException("World transactions require the server thread");
  }

  /**
   * Accepts 1 to 64 chunks. The set is copied so later changes by the caller do not alter which
   * chunks the lease releases.
   */
  public static Lease request(ServerLevel level, Set<ChunkPos> chunks) {
    thread(level);
    if (chunks.isEmpty() || chunks.size() > 64)
      throw new IllegalArgumentException("Expected 1..64 chunks");
    return new Lease(level, Set.copyOf(chunks));
  }

  /**
   * Returns a lease only when every chunk is already loaded with its entities. Otherwise no ticket
   * is added. An empty set passes the check and then makes request throw.
   */
  public static Optional<Lease> retainLoaded(ServerLevel level, Set<ChunkPos> chunks) {
    thread(level);
    var source = level.getChunkSource();
    if (chunks.stream().anyMatch(pos -> !source.hasChunk(pos.x(), pos.z()) ||
        !level.areEntitiesLoaded(pos.pack())))
      return Optional.empty();
    return Optional.of(request(level, chunks));
  }

  private static void refresh(MinecraftServer server) {
    for (var reference : REFERENCES.keySet())
      if (reference.level.getServer() == server)
        reference.level.getChunkSource().addTicketWithRadius(TYPE.get(), reference.chunk, 0);
  }

  /**
   * Counts distinct referenced chunks of this server, not leases. Two leases on the same chunk
   * count once.
   */
  public static int activeChunks(MinecraftServer server) {
    return (int) REFERENCES.keySet().stream()
        .filter(reference -> reference.level.getServer() == server).count();
  }

  public static final class Lease implements AutoCloseable {
    private final ServerLevel level;
    private final Set<ChunkPos> chunks;
    private boolean closed;

    /**
     * merge returns the updated count, so 1 means this lease is the first reference and the ticket
     * must be added.
     */
    private Lease(ServerLevel level, Set<ChunkPos> chunks) {
      this.level = level;
      this.chunks = chunks;
      for (var pos : chunks) {
        var reference = new Key(level, pos);
        if (REFERENCES.merge(reference, 1, Integer::sum) == 1)
          level.getChunkSource().addTicketWithRadius(TYPE.get(), pos, 0);
      }
      LEASES.add(this);
    }

    /**
     * May be false right after the lease opens, until the ticket has loaded the chunks and their
     * entities. It is always false after close.
     */
    public boolean ready() {
      return !closed && chunks.stream().allMatch(pos -> level.getChunkSource()
          .hasChunk(pos.x(), pos.z()) && level.areEntitiesLoaded(pos.pack()));
    }

    /**
     * The level is compared by reference. The block position maps to its chunk by shifting x and z
     * right by 4.
     */
    public boolean covers(ServerLevel world, BlockPos pos) {
      return !closed && level == world &&
          chunks.contains(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public void close() {
      // Repeated closes return early, so references are never released twice. A key already
      // missing yields a count of 0 and takes the removal branch.
      thread(level);
      if (closed) return;
      closed = true;
      LEASES.remove(this);
      for (var pos : chunks) {
        var reference = new Key(level, pos);
        int count = REFERENCES.getOrDefault(reference, 1) - 1;
        if (count > 0) REFERENCES.put(reference, count);
        else {
          REFERENCES.remove(reference);
          level.getChunkSource().removeTicketWithRadius(TYPE.get(), pos, 0);
        }
      }
    }
  }
}
