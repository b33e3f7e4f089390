/*
 * Keeps, for each active AI terminal, an index of the storage blocks and work stations inside its
 * workspace, plus a cached count of the items those storages hold. A server tick listener steps
 * queued terminals in turn against one shared Budget, so chunk scans and slot reads are spread
 * over many ticks. Chunk load and unload events, and calls to changed, queue chunks in each
 * watching index's pending set; step then rescans those chunks before it reads container slots
 * into stock. snapshot and count answer players from that cached stock and start a new refresh
 * when it is older than 20 ticks.
 */
package net.fenvilia.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class AIStorageIndex {
    /**
     * Block paths in the fenvilia namespace that work reports as lab stations.
     */
    private static final java.util.Set<String> LABS = java.util.Set.of(
        "serum_synthesizer", "potion_research_station", "spectral_analyzer", "centrifuge",
        "beacon_exposure_holder", "genetic_sequencer", "chemical_reactor", "microscope",
        "signal_oscilloscope", "chromatography_station", "thermal_chamber"
    );
    /**
     * Most entries one index may hold; discovering one more position sets limit and stops further
     * mapping.
     */
    public static final int LIMIT = 256;

    /**
     * Terminals that are currently indexed, compared by identity.
     */
    private static final java.util.Set<AITerminal> ACTIVE = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Round-robin order of terminals for the tick listener; a terminal leaves it when the listener
     * finds it inactive or removed.
     */
    private static final ArrayDeque<AITerminal> ROUND = new ArrayDeque<>();
    /**
     * Per level, packed chunk key to the indices whose workspace overlaps that chunk; used to
     * route block and chunk events.
     */
    private static final WeakHashMap<ServerLevel, Map<Long, Set<AIStorageIndex>>> WATCH = new WeakHashMap<>();

    private final AITerminal terminal;
    private final LinkedHashMap<BlockPos, Entry> entries = new LinkedHashMap<>();
    /**
     * Item totals per storage position, filled by the refresh pass and trimmed to the keys of
     * entries whenever entries shrink.
     */
    private final Map<BlockPos, Map<ItemResource, Long>> stock = new HashMap<>();
    /**
     * Chunk keys waiting for a scan, taken oldest first.
     */
    private final LinkedHashSet<Long> pending = new LinkedHashSet<>();
    /**
     * Chunk keys that were unloaded when needed; they are retried from step at most every 100
     * ticks.
     */
    private final Set<Long> unavailable = new HashSet<>();
    private final List<Long> subscribed = new ArrayList<>();
    /**
     * Game time of the last completed refresh; Long.MIN_VALUE means no valid stock yet, which
     * makes snapshot return null.
     */
    private long lastRefresh = Long.MIN_VALUE;
    private long nextRetry;
    private int retryCursor;
    /**
     * Key of the chunk whose scan is in progress, or Long.MIN_VALUE when idle; candidate, section
     * and cell hold the resume point across ticks.
     */
    private long scanning = Long.MIN_VALUE;
    private List<BlockPos> candidates = List.of();
    private int candidate, section, cell;
    private boolean limit, refresh;
    private List<BlockPos> refreshPositions = List.of();
    private int refreshEntry, refreshSlot;
    /**
     * Item totals of the storage being read, kept between ticks when a container is only partly
     * read.
     */
    private Map<ItemResource, Long> batch = new HashMap<>();
    /**
     * Handlers already read during the current refresh, so a handler shared by several positions
     * is counted only once.
     */
    private final java.util.Set<ResourceHandler<ItemResource>> seenHandlers = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    public AIStorageIndex(AITerminal terminal) {
        this.terminal = terminal;
    }

    public static void register() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.tick.ServerTickEvent.Pre.class, e -> {
            if (ROUND.isEmpty()) return;
            Budget budget = new Budget();
            // At most 16 terminals per tick; each one stepped is moved to the back, so with 20
            // queued the next tick starts at the 17th.
            for (int count = Math.min(16, ROUND.size()); count-- > 0 && !ROUND.isEmpty(); ) {
                AITerminal t = ROUND.removeFirst();
                if (!ACTIVE.contains(t) || t.isRemoved()) continue;
                // A terminal that fails this check is not stepped but is still put back in the
                // queue.
                if (t.getLevel() instanceof ServerLevel level && level.getServer() == e.getServer() && AIAccess.bound(t.chip())) {
                    t.index.step(budget);
                }
                ROUND.addLast(t);
                // All terminals share one Budget, so once any of its four counters is used up,
                // none are stepped further this tick.
                if (budget.cells == 0 || budget.entries == 0 || budget.slots == 0 || budget.chunks == 0) break;
            }
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.level.ChunkEvent.Load.class, e -> {
            if (e.getLevel() instanceof ServerLevel level) chunkChanged(level, e.getChunk().getPos().pack());
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.level.ChunkEvent.Unload.class, e -> {
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            long key = e.getChunk().getPos().pack();
            java.util.Set<AIStorageIndex> indices = WATCH.getOrDefault(level, Map.of()).get(key);
            if (indices != null) for (AIStorageIndex i : List.copyOf(indices)) {
                // Entries in the unloaded chunk are dropped and the chunk is queued, so it is
                // rescanned once it loads again or a retry finds it loaded.
                i.entries.keySet().removeIf(p -> ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4) == key);
                i.stock.keySet().retainAll(i.entries.keySet());
                i.unavailable.add(key);
                i.pending.add(key);
            }
        });
        // Static state would otherwise keep terminals and levels from a stopped server.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.server.ServerStoppedEvent.class, e -> {
            ACTIVE.clear();
            ROUND.clear();
            WATCH.clear();
        });
    }

    /**
     * Active terminals in the player's level within 16 blocks (256 is the squared distance),
     * nearest first.
     */
    public static java.util.List<AITerminal> nearby(ServerPlayer player) {
        return ACTIVE.stream().filter(t -> !t.isRemoved() && t.getLevel() == player.level() && player.distanceToSqr(t.getBlockPos().getCenter()) <= 256)
            .sorted(java.util.Comparator.comparingDouble(t -> player.distanceToSqr(t.getBlockPos().getCenter()))).toList();
    }

    public static void activate(AITerminal t) {
        // ACTIVE.add returns false for a terminal already active, so repeated calls neither queue
        // it twice nor reset its index.
        if (!(t.getLevel() instanceof ServerLevel) || !AIAccess.bound(t.chip())) remove(t);
        else if (ACTIVE.add(t)) {
            ROUND.addLast(t);
            t.index.reset();
        }
    }

    public static void remove(AITerminal t) {
        ACTIVE.remove(t);
        ROUND.remove(t);
        t.index.unsubscribe();
    }

    /**
     * Uses the terminal's current level to find the watch map; an empty set is removed so WATCH
     * holds no dead chunk keys.
     */
    private void unsubscribe() {
        if (terminal.getLevel() instanceof ServerLevel level) {
            Map<Long, Set<AIStorageIndex>> map = WATCH.get(level);
            if (map != null) for (long key : subscribed) {
                Set<AIStorageIndex> set = map.get(key);
                if (set != null) {
                    set.remove(this);
                    if (set.isEmpty()) map.remove(key);
                }
            }
        }
        subscribed.clear();
    }

    /**
     * Clears every mapping and refresh state, then subscribes to and queues each chunk that
     * overlaps the workspace bounds; an unbound or non-server terminal ends up with an empty
     * index.
     */
    public void reset() {
        lastRefresh = Long.MIN_VALUE;
        unsubscribe(); entries.clear(); stock.clear(); pending.clear(); unavailable.clear(); scanning = Long.MIN_VALUE; candidates = List.of(); cell = 0; section = 0; candidate = 0; limit = false;
        refresh = false; refreshPositions = List.of(); batch.clear(); seenHandlers.clear();
        if (!(terminal.getLevel() instanceof ServerLevel level) || !AIAccess.bound(terminal.chip())) return;
        AABB b = terminal.workspace().bounds(terminal.getBlockPos());
        Map<Long, Set<AIStorageIndex>> map = WATCH.computeIfAbsent(level, k -> new HashMap<>());
        // Casting before the shift floors negative coordinates as well: minX -1 gives chunk -1,
        // and maxX 32 gives (31 >> 4) = 1, so a block range of 0 to 32 covers chunks 0 and 1.
        for (int x = (int) b.minX >> 4; x <= ((int) b.maxX - 1) >> 4; x++) for (int z = (int) b.minZ >> 4; z <= ((int) b.maxZ - 1) >> 4; z++) {
            long key = ChunkPos.pack(x, z);
            subscribed.add(key);
            pending.add(key);
            map.computeIfAbsent(key, k -> java.util.Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        }
    }

    public static void changed(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (WATCH.isEmpty()) return;
        java.util.Set<AIStorageIndex> indices = WATCH.getOrDefault(level, Map.of()).get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (indices == null) return;
        // A change between two states that have no block entity and no work type cannot alter any
        // index.
        if (!before.hasBlockEntity() && !after.hasBlockEntity() && work(before).isEmpty() && work(after).isEmpty()) return;
        for (AIStorageIndex i : List.copyOf(indices)) if (i.terminal.workspace().contains(i.terminal.getBlockPos(), pos)) {
            // A limited index has stopped mapping and cleared pending, so it is rebuilt from
            // scratch instead of rescanning one chunk.
            if (i.limit) i.reset(); else i.pending.add(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        }
    }

    private static void chunkChanged(ServerLevel level, long key) {
        Set<AIStorageIndex> indices = WATCH.getOrDefault(level, Map.of()).get(key);
        if (indices != null) for (AIStorageIndex i : indices) i.pending.add(key);
    }

    /**
     * Returns the work type of a block, or an empty string when it is not a work station;
     * AIMachines configuration is checked first.
     */
    public static String work(BlockState s) {
        String configured = AIMachines.work(s);
        if (!configured.isEmpty()) return configured;
        if (s.is(Blocks.CRAFTING_TABLE)) return "crafting_table";
        if (s.is(Blocks.FURNACE) || s.is(Blocks.BLAST_FURNACE) || s.is(Blocks.SMOKER) || s.is(Blocks.STONECUTTER)) return BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return id.getNamespace().equals("fenvilia") && LABS.contains(id.getPath()) ? id.getPath() : "";
    }

    /**
     * Asks for the item capability with no side first, then each direction in turn; returns null
     * if none exposes one.
     */
    static net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> handler(ServerLevel level, BlockPos p) {
        net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> h = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, p, null);
        if (h != null) return h;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            h = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, p, d);
            if (h != null) return h;
        }
        return h;
    }

    private void discover(ServerLevel level, BlockPos pos) {
        if (pos.equals(terminal.getBlockPos()) || !terminal.workspace().contains(terminal.getBlockPos(), pos)) return;
        BlockState state = level.getBlockState(pos);
        String work = work(state);
        BlockEntity be = level.getBlockEntity(pos);
        // A position counts as storage when it has a block entity other than a terminal that is a
        // Container or exposes an item handler.
        boolean storage = !(be instanceof AITerminal) && (be instanceof Container || be != null && handler(level, pos) != null);
        if (!storage && work.isEmpty()) return;
        // Positions already indexed can still be updated at the limit; only a new one trips it.
        if (entries.size() >= LIMIT && !entries.containsKey(pos)) {
            limit = true;
            pending.clear();
            return;
        }
        entries.put(pos.immutable(), new Entry(pos.immutable(), storage, work));
    }

    public static void invalidate() { for (AITerminal t : List.copyOf(ACTIVE)) t.index.reset(); }
    public boolean mapping() { return !pending.isEmpty() || scanning != Long.MIN_VALUE; }
    public boolean limited() { return limit; }
    public int unavailable() { return unavailable.size(); }
    public List<Entry> entries() { return List.copyOf(entries.values()); }
    /**
     * Does nothing while a refresh is running; otherwise reads every storage entry from its first
     * slot.
     */
    public void requestRefresh() {
        if (refresh) return;
        seenHandlers.clear();
        refresh = true; refreshPositions = entries.values().stream().filter(Entry::storage).map(Entry::pos).toList(); refreshEntry = 0; refreshSlot = 0; batch = new HashMap<>();
    }
    public boolean refreshing() { return refresh; }

    /**
     * Returns an empty map without contact, null while mapping or before any refresh, and
     * otherwise the cached stock even if a newer refresh was just requested.
     */
    public Map<BlockPos, Map<ItemResource, Long>> snapshot(ServerPlayer player) {
        if (!terminal.contact(player)) return Map.of();
        if (mapping()) return null;
        if (lastRefresh == Long.MIN_VALUE) {
            requestRefresh();
            return null;
        }
        if (player.level().getGameTime() - lastRefresh > 20) requestRefresh();
        LinkedHashMap<BlockPos, Map<ItemResource, Long>> result = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, Map<ItemResource, Long>> entry : stock.entrySet()) {
            if (!player.level().hasChunkAt(entry.getKey())) continue;
            BlockEntity be = player.level().getBlockEntity(entry.getKey());
            // Containers the player cannot open are left out, as are positions in unloaded chunks.
            if (be instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity container && !container.canOpen(player)) continue;
            result.put(entry.getKey(), entry.getValue());
        }
        return Map.copyOf(result);
    }

    /**
     * Like snapshot, but also null while a refresh is under way, so callers only get counts from a
     * completed pass.
     */
    public Map<BlockPos, Map<ItemResource, Long>> freshSnapshot(ServerPlayer player) {
        Map<BlockPos, Map<ItemResource, Long>> result = snapshot(player);
        return result == null || refresh ? null : result;
    }

    /**
     * Sums the cached amount of the item over the same positions snapshot would show this player.
     */
    public long count(ServerPlayer p, ItemStack item) {
        if (!terminal.contact(p)) return 0;
        long total = 0;
        ItemResource resource = ItemResource.of(item);
        ServerLevel level = p.level();
        for (var e : stock.entrySet()) {
            if (!level.hasChunkAt(e.getKey())) continue;
            BlockEntity be = level.getBlockEntity(e.getKey());
            if (be instanceof net.minecraft.world.level.block.entity.BaseContainerBlockEntity c && !c.canOpen(p)) continue;
            total += e.getValue().getOrDefault(resource, 0L);
        }
        return total;
    }

    public void step(Budget budget) {
        if (!(terminal.getLevel() instanceof ServerLevel level)) return;
        // Checks up to 4 unavailable chunks every 100 ticks, rotating through them with
        // retryCursor; floorMod keeps the index in range even if the cursor overflows.
        if (!unavailable.isEmpty() && level.getGameTime() >= nextRetry) {
            nextRetry = level.getGameTime() + 100;
            List<Long> keys = List.copyOf(unavailable);
            for (int n = 0; n < Math.min(4, keys.size()) && budget.chunks > 0; n++) {
                long key = keys.get(Math.floorMod(retryCursor++, keys.size()));
                budget.chunks--;
                // A loaded chunk stays in unavailable until a scan actually starts on it.
                if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) != null) pending.add(key);
            }
        }
        while (!limit && budget.chunks > 0 && budget.entries > 0 && budget.cells > 0) {
            if (scanning == Long.MIN_VALUE) {
                if (pending.isEmpty()) break;
                long key = pending.iterator().next();
                pending.remove(key);
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
                budget.chunks--;
                if (chunk == null) { unavailable.add(key); continue; }
                unavailable.remove(key);
                // Starting a chunk scan invalidates the current stock and cancels any refresh, so
                // snapshot returns null until mapping ends and a new refresh completes.
                lastRefresh = Long.MIN_VALUE; refresh = false;
                scanning = key;
                entries.keySet().removeIf(p -> ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4) == key);
                stock.keySet().retainAll(entries.keySet());
                candidates = List.copyOf(chunk.getBlockEntitiesPos());
                cell = 0; section = 0; candidate = 0;
            }
            // The chunk is fetched again on each pass because a scan can span ticks and the chunk
            // may unload in between.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(scanning), ChunkPos.getZ(scanning));
            if (chunk == null) { unavailable.add(scanning); scanning = Long.MIN_VALUE; continue; }
            // Block entity positions are checked first; work stations without a block entity are
            // found by the section scan below.
            while (candidate < candidates.size() && budget.entries > 0 && !limit) {
                budget.entries--;
                discover(level, candidates.get(candidate++));
            }
            if (limit) {
                scanning = Long.MIN_VALUE;
                candidates = List.of();
                break;
            }
            // Budget ran out among the candidates; the scan resumes at this candidate on a later
            // tick.
            if (candidate < candidates.size()) break;
            while (section < chunk.getSections().length && budget.cells > 0 && !limit) {
                LevelChunkSection part = chunk.getSections()[section];
                int baseY = chunk.getSectionYFromSectionIndex(section) << 4;
                AABB bounds = terminal.workspace().bounds(terminal.getBlockPos());
                // Sections wholly above or below the workspace, or whose palette cannot hold a
                // work block, are skipped.
                if (baseY + 16 <= bounds.minY || baseY >= bounds.maxY || !part.maybeHas(state -> !work(state).isEmpty())) { section++; cell = 0; continue; }
                // cell index packs x in bits 0-3, z in bits 4-7 and y in bits 8-11
                while (cell < 4096 && budget.cells-- > 0 && !limit) {
                    int n = cell++;
                    // Worked example: n = 0x123 reads x 3, y 1, z 2.
                    BlockState s = part.getBlockState(n & 15, (n >> 8) & 15, (n >> 4) & 15);
                    if (!work(s).isEmpty()) discover(level, new BlockPos((chunk.getPos().x() << 4) + (n & 15), baseY + ((n >> 8) & 15), (chunk.getPos().z() << 4) + ((n >> 4) & 15)));
                }
                // The post-decrement leaves cells at -1 when the test fails on 0, for example 1
                // gives one cell and then -1; clamping keeps the tick listener's zero check
                // working.
                if (budget.cells < 0) budget.cells = 0;
                if (cell < 4096) break;
                section++; cell = 0;
            }
            // Reaching here with sections left means the cell budget ran out; otherwise the chunk
            // scan is complete.
            if (section < chunk.getSections().length && !limit) break;
            scanning = Long.MIN_VALUE;
            candidates = List.of();
        }
        while (refresh && budget.slots > 0) {
            // All storages read, so stock now counts as fresh from this tick.
            if (refreshEntry >= refreshPositions.size()) { refresh = false; lastRefresh = level.getGameTime(); seenHandlers.clear(); break; }
            BlockPos pos = refreshPositions.get(refreshEntry);
            // Positions in unloaded chunks or no longer indexed are skipped, leaving their
            // previous stock unchanged.
            if (!level.hasChunkAt(pos) || !entries.containsKey(pos)) { refreshEntry++; refreshSlot = 0; batch = new HashMap<>(); continue; }
            BlockEntity be = level.getBlockEntity(pos);
            Container container = be instanceof Container c ? c : null;
            // A Container is read directly; the item handler is only used when the block entity is
            // not one.
            net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> cap = container == null ? handler(level, pos) : null;
            int size = container != null ? container.getContainerSize() : cap != null ? cap.size() : 0;
            // A handler already read this pass loses its stock at this position, so items
            // reachable from two positions are not counted twice.
            if (refreshSlot == 0 && cap != null && !seenHandlers.add(cap)) {
                stock.remove(pos);
                refreshEntry++;
                continue;
            }
            while (refreshSlot < size && budget.slots > 0) {
                int slot = refreshSlot++;
                budget.slots--;
                ItemResource resource = container != null ? ItemResource.of(container.getItem(slot)) : cap.getResource(slot);
                long amount = container != null ? container.getItem(slot).getCount() : cap.getAmountAsLong(slot);
                // Slots holding the same resource are summed, for example 64 and 10 of one item
                // give 74.
                if (!resource.isEmpty() && amount > 0) batch.merge(resource, amount, Long::sum);
            }
            // The slot budget ran out mid-container; batch and refreshSlot carry the partial read
            // to the next tick.
            if (refreshSlot < size) break;
            // A position with no container or handler has size 0 and stores an empty map.
            stock.put(pos, Map.copyOf(batch));
            batch = new HashMap<>();
            refreshSlot = 0;
            refreshEntry++;
        }
    }

    public record Entry(BlockPos pos, boolean storage, String work) {}
    /**
     * Per-tick allowance shared by every terminal stepped in a tick: cells scanned, candidates
     * checked, slots read and chunk lookups.
     */
    public static final class Budget { public int cells = 512, entries = 128, slots = 512, chunks = 4; }
}
