/*
 * Moves scheduled block and fluid ticks out of the world while their positions sit in a stopped
 * temporal area, and puts them back once work there runs again. Paused ticks are kept in a saved
 * per-chunk attachment whose keys are decimal strings of BlockPos.asLong. HELD lists the loaded
 * chunks that still carry such data. In each server tick's Pre phase, held chunks are resumed
 * first and new work is then paused. Chunk load adopts saved data, unload drops custody, and
 * server stopping forces every held chunk to replay.
 */
package net.fenvilia.power.spacetime;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Recoverable chunk-scoped pause assets for inactive, loaded temporal work. */
public final class TemporalSchedules {
    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * The string keys are parsed back with Long.parseLong and BlockPos.of in resume, so both sides
     * must keep the same encoding.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, BlockSchedule>>> PAUSED =
            DATA.register("paused_time_work", () -> AttachmentType.<Map<String, BlockSchedule>>builder(HashMap::new)
                    .serialize(Codec.unboundedMap(Codec.STRING, BlockSchedule.CODEC).fieldOf("ticks"))
                    .build());
    // The live registry is deliberately outside saved data: it is only an ownership claim for
    // currently retained, paused chunks. Weak references let unloaded chunks leave naturally.
    private static final Set<LevelChunk> HELD = Collections.newSetFromMap(new WeakHashMap<>());

    /** Set-like append; ticks whose type is already present keep the first entry. */
    private static <T> List<SavedTick<T>> merge(List<SavedTick<T>> first, List<SavedTick<T>> next) {
        var result = new ArrayList<>(first);
        for (SavedTick<T> tick : next) {
            // Types are compared by identity, so if first holds type A and next holds A and B, the
            // result is first's A followed by next's B.
            if (result.stream().noneMatch(old -> old.type() == tick.type())) result.add(tick);
        }
        return List.copyOf(result);
    }

    /**
     * With force false, positions whose work rate is still zero are skipped and stay saved; with
     * force true, every saved entry is placed.
     */
    private static void resume(LevelChunk chunk, boolean force) {
        // A chunk without the attachment, or outside a server level, has nothing to replay and
        // leaves custody.
        if (!(chunk.getLevel() instanceof ServerLevel level) || !chunk.hasData(PAUSED)) {
            HELD.remove(chunk);
            return;
        }
        var saved = new HashMap<>(chunk.getData(PAUSED));
        boolean changed = false;
        // The keys are iterated over a copy because entries are removed from saved inside the
        // loop.
        for (String key : List.copyOf(saved.keySet())) {
            BlockPos pos = BlockPos.of(Long.parseLong(key));
            // Work inside a stopped area stays suspended unless replay is forced.
            if (!force && TemporalFields.workRate(level, pos) == 0) continue;
            saved.remove(key).place(level, pos);
            changed = true;
        }
        // The attachment is written and the chunk marked unsaved only when something was placed,
        // so an untouched chunk is not rewritten.
        if (changed) {
            chunk.setData(PAUSED, saved);
            chunk.markUnsaved();
        }
        // An empty map stays attached but releases custody; a non-empty one keeps the chunk held
        // and it is retried next tick.
        if (saved.isEmpty()) HELD.remove(chunk);
    }

    private static void pause(ServerLevel level) {
        HashSet<Long> chunks = new HashSet<>();
        // Block coordinates are floored and shifted right by 4 to get chunk coordinates. For
        // example, minX -1.5 gives -2 >> 4 = -1 and maxX 17.0 gives 1, so chunks -1 to 1 are
        // covered. The set removes chunks shared by overlapping areas.
        for (AABB bounds : TemporalFields.stoppedAreas(level))
            for (int x = (int) Math.floor(bounds.minX) >> 4; x <= (int) Math.floor(bounds.maxX) >> 4; x++)
                for (int z = (int) Math.floor(bounds.minZ) >> 4; z <= (int) Math.floor(bounds.maxZ) >> 4; z++)
                    chunks.add(ChunkPos.pack(x, z));
        for (long packed : chunks) {
            ChunkPos coordinate = ChunkPos.unpack(packed);
            // getChunkNow does not load chunks; unloaded ones return null and are skipped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(coordinate.x(), coordinate.z());
            if (chunk == null) continue;
            // A set is used so that a position with both block and fluid ticks is captured once.
            var positions = new HashSet<BlockPos>();
            ((LevelChunkTicks<?>) chunk.getBlockTicks()).getAll()
                    .filter(t -> TemporalFields.workRate(level, t.pos()) == 0)
                    .forEach(t -> positions.add(t.pos()));
            ((LevelChunkTicks<?>) chunk.getFluidTicks()).getAll()
                    .filter(t -> TemporalFields.workRate(level, t.pos()) == 0)
                    .forEach(t -> positions.add(t.pos()));
            if (positions.isEmpty()) continue;
            Map<BlockPos, BlockSchedule> captured = BlockSchedule.capture(level, positions);
            // Persist the retained asset before removing the vanilla ticks.
            var saved = new HashMap<>(chunk.getData(PAUSED));
            captured.forEach((pos, ticks) -> {
                String key = Long.toString(pos.asLong());
                // When a position already has saved work, the old lists come first in merge, so
                // earlier paused ticks win for a repeated type.
                BlockSchedule old = saved.get(key);
                saved.put(key, old == null ? ticks : new BlockSchedule(merge(old.blocks(), ticks.blocks()), merge(old.fluids(), ticks.fluids())));
            });
            chunk.setData(PAUSED, saved);
            chunk.markUnsaved();
            // Holding the chunk lets the next tick's resume check whether its area has started
            // running again.
            HELD.add(chunk);
            BlockSchedule.clear(level, positions);
        }
    }

    public static void register(IEventBus bus) {
        DATA.register(bus);
        // Each server tick: resume held work whose area is no longer stopped, then pause work
        // inside stopped areas. Chunk load only takes custody of saved paused data.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerTickEvent.Pre event) -> {
            // HELD is copied because resume removes chunks, and the server check keeps one server
            // from replaying another's chunks.
            for (LevelChunk chunk : List.copyOf(HELD)) if (chunk.getLevel().getServer() == event.getServer()) resume(chunk, false);
            // Pausing scans every level, so it only runs while temporal fields or playback exist.
            if (TemporalFields.hasFields() || TemporalHistory.hasPlayback()) for (ServerLevel level : event.getServer().getAllLevels()) pause(level);
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel level)
                level.getServer().execute(() -> {
                    // The emptiness check is needed because resume can leave an empty map attached
                    // after placing every entry.
                    if (chunk.hasData(PAUSED) && !chunk.getData(PAUSED).isEmpty()) {
                        HELD.add(chunk);
                        resume(chunk, false);
                    }
                });
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload event) -> {
            // Only custody is dropped; the saved attachment is taken up again on the next load.
            if (event.getChunk() instanceof LevelChunk chunk) HELD.remove(chunk);
        });
        // On shutdown, force-place all held work so nothing stays paused.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerStoppingEvent event) -> {
            // Forced replay places work even inside stopped areas, so no ticks stay paused in the
            // attachment.
            for (LevelChunk chunk : List.copyOf(HELD)) if (chunk.getLevel().getServer() == event.getServer()) resume(chunk, true);
        });
    }

    private TemporalSchedules() {}
}
