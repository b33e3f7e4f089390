/*
 * Plans production against the item stores a terminal can reach, with a fresh instance built per
 * planning pass. The constructor tallies every given job's claims per slot and per job, then
 * gathers sources from the terminal's index and the player's inventory. It reuses a claim's Ref
 * when the same handler object turns up again, so slot keys match. available and allocate subtract
 * claims held by other jobs, take extracts a job's claimed items, and put stores products inside
 * the caller's transaction. available, allocate and put draw on one reads budget per instance.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Planner over the physical item stores reachable from a terminal. */
final class AIProductionStores {
    record Source(AIProductionData.Ref ref, ResourceHandler<ItemResource> handler, int size) {
    }

    private record SlotKey(AIProductionData.Ref source, int slot, ItemResource item) {
    }

    /**
     * Total claimed per source, slot and item across all jobs passed to the constructor; own holds
     * each job's share so it can be subtracted back out.
     */
    private final Map<SlotKey, Long> claims = new HashMap<>();
    private final Map<AIProductionData.Job, Map<SlotKey, Long>> own = new IdentityHashMap<>();
    /**
     * Amounts from handler claims whose Ref no longer resolves, per item, since their slot can no
     * longer be located.
     */
    private final Map<ItemResource, Long> unknown = new HashMap<>();
    private final Map<AIProductionData.Job, Map<ItemResource, Long>> ownUnknown = new IdentityHashMap<>();
    final List<Source> sources = new ArrayList<>();
    final AITerminal terminal;
    final ServerLevel level;
    /**
     * Slot visits left for available, allocate and put together; it is never reset, so later calls
     * get only what earlier ones left.
     */
    int reads = 16_384;

    AIProductionStores(AITerminal terminal, ServerPlayer player, List<AIProductionData.Job> jobs) {
        this.terminal = terminal;
        this.level = (ServerLevel) terminal.getLevel();
        // Maps each handler object to the first Ref seen for it, so an index entry or player
        // inventory yielding the same handler reuses the Ref stored in claims.
        IdentityHashMap<ResourceHandler<ItemResource>, AIProductionData.Ref> canonical = new IdentityHashMap<>();
        HashMap<AIProductionData.Ref, Optional<Source>> resolved = new HashMap<>();
        for (AIProductionData.Job job : jobs) {
            for (AIProductionData.Claim claim : job.claims) {
                Source source = resolved.computeIfAbsent(claim.source(),
                        ref -> Optional.ofNullable(resolve(level, ref))).orElse(null);
                if (source != null) canonical.putIfAbsent(source.handler, source.ref);
                SlotKey key = new SlotKey(claim.source(), claim.slot(), claim.item());
                claims.merge(key, (long) claim.amount(), Long::sum);
                own.computeIfAbsent(job, k -> new HashMap<>()).merge(key, (long) claim.amount(), Long::sum);
                // A block or player claim that fails to resolve stays only in claims under its old
                // Ref; only handler claims also go to the per-item fallback.
                if (source == null && claim.source().kind().equals("handler")) {
                    unknown.merge(claim.item(), (long) claim.amount(), Long::sum);
                    ownUnknown.computeIfAbsent(job, k -> new HashMap<>())
                            .merge(claim.item(), (long) claim.amount(), Long::sum);
                }
            }
        }
        // Only storage entries with no work attached, inside the workspace and in an already
        // loaded chunk become sources.
        for (AIStorageIndex.Entry entry : terminal.index.entries()) {
            if (entry.storage() && entry.work().isEmpty()
                    && terminal.workspace().contains(terminal.getBlockPos(), entry.pos())) {
                BlockEntity be = loaded(level, entry.pos());
                // Locked containers are used only when the player may open them, or when unlocked.
                if (be != null && (!(be instanceof BaseContainerBlockEntity c)
                        || (player == null ? !c.isLocked() : c.canOpen(player)))) {
                    Source source = of(be);
                    if (source != null) add(source, canonical);
                }
            }
        }
        // The first 36 slots of the player's inventory join only when localContact allows, under a
        // Ref using the player's UUID as both stamp and player.
        if (player != null && terminal.localContact(player)) {
            ResourceHandler<ItemResource> handler = VanillaContainerWrapper.of(player.getInventory());
            add(new Source(new AIProductionData.Ref(level.dimension().identifier(), BlockPos.ZERO,
                    player.getUUID(), player.getUUID(), "player"), handler, 36), canonical);
        }
    }

    private void add(Source source, IdentityHashMap<ResourceHandler<ItemResource>, AIProductionData.Ref> canonical) {
        AIProductionData.Ref ref = canonical.computeIfAbsent(source.handler, k -> source.ref);
        if (sources.stream().noneMatch(s -> s.handler == source.handler))
            sources.add(new Source(ref, source.handler, source.size));
    }

    static BlockEntity loaded(ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block into chunk coordinates, e.g. x = 37 gives chunk 2 and x = -1
        // gives chunk -1; getChunkNow returns null for a chunk not loaded, so this never loads
        // one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    static UUID stamp(BlockEntity be) {
        // Checked before getData, which attaches a new random UUID when none exists, so only that
        // first binding marks the block entity changed.
        boolean fresh = !be.hasData(AIProductionData.STAMP);
        UUID id = be.getData(AIProductionData.STAMP);
        if (fresh) be.setChanged(); // bind lazily, but without marking the world dirty each planning pass
        return id;
    }

    static Source of(BlockEntity be) {
        ResourceHandler<ItemResource> handler = be instanceof Container c
                ? VanillaContainerWrapper.of(c) : AIStorageIndex.handler((ServerLevel) be.getLevel(), be.getBlockPos());
        if (handler == null) return null;
        AIProductionData.Ref ref = new AIProductionData.Ref(be.getLevel().dimension().identifier(), be.getBlockPos(),
                stamp(be), AIProductionData.Ref.BLOCK, be instanceof Container ? "block" : "handler");
        return new Source(ref, handler, handler.size());
    }

    /**
     * Returns null when the player is offline, the dimension or chunk is not loaded, or the stamp
     * differs; the result keeps the saved ref so its slot keys equal those in claims.
     */
    static Source resolve(ServerLevel origin, AIProductionData.Ref ref) {
        if (ref.kind().equals("player")) {
            ServerPlayer p = origin.getServer().getPlayerList().getPlayer(ref.player());
            return p == null ? null : new Source(ref, VanillaContainerWrapper.of(p.getInventory()), 36);
        }
        ServerLevel level = origin.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ref.dimension()));
        if (level == null) return null;
        BlockEntity be = loaded(level, ref.pos());
        if (be == null || !be.hasData(AIProductionData.STAMP)
                || !be.<UUID>getData(AIProductionData.STAMP).equals(ref.stamp())) return null;
        Source source = of(be);
        return source == null ? null : new Source(ref, source.handler, source.size);
    }

    List<ItemStack> available(List<AIProductionData.Job> jobs, AIProductionData.Job self) {
        ArrayList<ItemStack> pool = new ArrayList<>();
        for (Source source : sources) {
            for (int slot = 0; slot < source.size; slot++) {
                // Each slot visited costs one read, and running out throws rather than returning a
                // partial pool.
                if (--reads < 0) throw new IllegalStateException("Storage query exceeded its slot budget; reduce the workspace.");
                ItemResource item = source.handler.getResource(slot);
                // Free amount is the slot's count minus claims of every job but self, e.g. 10 in a
                // slot, 4 claimed by another job and 3 by self leaves 6 for self.
                long amount = source.handler.getAmountAsLong(slot) - reserved(jobs, self, source, slot, item);
                if (!item.isEmpty() && amount > 0L)
                    pool.add(item.toStack((int) Math.min(36_864L, amount)));
            }
        }
        return pool;
    }

    long reserved(List<AIProductionData.Job> jobs, AIProductionData.Job self, Source source,
                  int slot, ItemResource item) {
        SlotKey key = new SlotKey(source.ref, slot, item);
        long used = claims.getOrDefault(key, 0L) - own.getOrDefault(self, Map.of()).getOrDefault(key, 0L);
        if (source.ref.kind().equals("handler")) {
            // Claims on handlers that could not be resolved count against every handler slot of the same item.
            used += unknown.getOrDefault(item, 0L) - ownUnknown.getOrDefault(self, Map.of()).getOrDefault(item, 0L);
        }
        return used;
    }

    /**
     * Claims each needed item slot by slot across sources in order, e.g. 5 iron with 3 free in one
     * slot and 4 in a later one yields claims of 3 and 2. Returns null if any item falls short,
     * discarding claims made so far; new claims are not added to the reservation maps.
     */
    List<AIProductionData.Claim> allocate(Map<ItemResource, Integer> needs, List<AIProductionData.Job> jobs,
                                          AIProductionData.Job self) {
        ArrayList<AIProductionData.Claim> claims = new ArrayList<>();
        for (var entry : needs.entrySet()) {
            int remaining = entry.getValue();
            for (Source source : sources) {
                for (int slot = 0; slot < source.size && remaining > 0; slot++) {
                    if (--reads < 0) throw new IllegalStateException("Reservation exceeded its slot budget; reduce the workspace.");
                    if (!source.handler.getResource(slot).equals(entry.getKey())) continue;
                    long amount = source.handler.getAmountAsLong(slot)
                            - reserved(jobs, self, source, slot, entry.getKey());
                    // A slot holding less than its claims gives a negative free amount, clamped
                    // here to zero.
                    int n = (int) Math.min(remaining, Math.max(0L, amount));
                    if (n > 0) {
                        claims.add(new AIProductionData.Claim(source.ref, slot, entry.getKey(), n));
                        remaining -= n;
                    }
                }
                if (remaining == 0) break;
            }
            if (remaining > 0) return null;
        }
        return List.copyOf(claims);
    }

    /**
     * Pulls each input from the job's matching claims in list order, e.g. 5 planks against claims
     * of 3 and 4 extracts 3, then 2, leaving a claim of 2. On a short extraction or an unmet input
     * it returns false with job.claims unchanged; it uses no reads.
     */
    boolean take(List<ItemStack> inputs, AIProductionData.Job job, TransactionContext tx) {
        ArrayList<AIProductionData.Claim> remaining = new ArrayList<>(job.claims);
        for (ItemStack item : inputs) {
            if (item.isEmpty()) continue;
            int left = item.getCount();
            for (int n = 0; n < remaining.size() && left > 0; n++) {
                var c = remaining.get(n);
                if (!c.item().matches(item)) continue;
                Source source = sources.stream().filter(s -> s.ref.equals(c.source())).findFirst().orElse(null);
                if (source == null) continue;
                int amount = Math.min(left, c.amount());
                int got = source.handler.extract(c.slot(), c.item(), amount, tx);
                if (got != amount) return false;
                left -= got;
                remaining.set(n, new AIProductionData.Claim(c.source(), c.slot(), c.item(), c.amount() - got));
            }
            if (left > 0) return false;
        }
        job.claims = remaining.stream().filter(c -> c.amount() > 0).toList();
        return true;
    }

    /**
     * Inserts each product into non-player sources, slot by slot; it returns false if reads run
     * out or a product does not fit, and any partial inserts stay in tx.
     */
    boolean put(List<ItemStack> products, TransactionContext tx) {
        for (ItemStack stack : products) {
            if (stack.isEmpty()) continue;
            int left = stack.getCount();
            ItemResource item = ItemResource.of(stack);
            for (Source source : sources) {
                if (source.ref.kind().equals("player")) continue;
                for (int slot = 0; slot < source.size && left > 0; slot++) {
                    if (--reads < 0) return false;
                    left -= source.handler.insert(slot, item, left, tx);
                }
                if (left == 0) break;
            }
            if (left > 0) return false;
        }
        return true;
    }
}
