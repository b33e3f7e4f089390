/*
 * Takes blocks out of the world and holds them in a per-chunk attachment keyed by packed position,
 * handing back Handle receipts that are bound to a random nonce. take checks every position first,
 * captures the payloads and their scheduled ticks, writes the entries, queues their expiry and
 * leases their chunks, and only then empties the source cells. On each server tick the handler
 * drains the per-level expiry queues and restores any entry whose nonce and expiry still match. A
 * chunk load restores every entry stored in that chunk, and server stopping restores the active
 * entries before server stopped releases the leases and drops the queues. Every Handle reads its
 * entry through a nonce check, so once that entry is removed or replaced the receipt is spent.
 */
package net.fenvilia.power.spacetime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;

/** World-owned block payloads displaced by spatial movement and restored on expiry, chunk load or server stop. */
public final class StoredBlocks {
    /**
     * One stored block: its payload, the game time at which it expires, and the nonce that ties it
     * to the receipt that owns it. The codec keeps all three, so an entry survives a chunk save
     * and reload.
     */
    private record Entry(BlockPayload payload, long expires, long nonce) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPayload.CODEC.fieldOf("block").forGetter(Entry::payload),
                Codec.LONG.fieldOf("expires").forGetter(Entry::expires),
                Codec.LONG.fieldOf("nonce").forGetter(Entry::nonce)).apply(i, Entry::new));
    }

    /**
     * Identifies a stored cell by level and position. Record equality lets it serve as the key of
     * ACTIVE and travel inside Due.
     */
    private record Key(ServerLevel level, BlockPos pos) {}

    /**
     * Chunk leases held per stored cell so its chunk stays loaded while the block is away. retain
     * adds a lease only if none exists, and release closes and removes it.
     */
    private static final Map<Key, ChunkRetention.Lease> ACTIVE = new HashMap<>();

    /**
     * Adds an expiry to the level's queue, ordered by expiry time. Older Due items are never
     * removed here; the tick handler skips any that no longer match the current entry.
     */
    private static void schedule(Key key, Entry entry) {
        DUE.computeIfAbsent(key.level, k -> new PriorityQueue<>(Comparator.comparingLong(Due::expires))).add(new Due(key, entry.expires, entry.nonce));
    }

    /**
     * A queued copy of an entry's expiry and nonce, compared against the live entry when it comes
     * due.
     */
    private record Due(Key key, long expires, long nonce) {}

    /**
     * Per-level min-queues of pending expiries. A level's queue is removed once it has been
     * drained, or when its server stops.
     */
    private static final Map<ServerLevel, PriorityQueue<Due>> DUE = new HashMap<>();
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * The attachment maps the decimal packed position to its Entry. Decoding wraps the result in a
     * HashMap because put and remove are later called on it, and encoding writes an immutable
     * copy.
     */
    private static final Supplier<AttachmentType<Map<String, Entry>>> DATA = TYPES.register("spatial_block_escrow", () -> AttachmentType.<Map<String, Entry>>builder(HashMap::new)
            .serialize(Codec.unboundedMap(Codec.STRING, Entry.CODEC).<Map<String, Entry>>xmap(m -> new HashMap<>(m), Map::copyOf).fieldOf("blocks")).build());

    private StoredBlocks() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // Pops every item whose expiry is at or before the level's game time. For example, a block
        // taken at time 1000 for 40 ticks expires at 1040 and is restored on the first tick where
        // the time is 1040 or later.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // The key set is copied because emptied queues are removed from DUE inside the loop.
            for (ServerLevel world : List.copyOf(DUE.keySet())) if (world.getServer() == e.getServer()) {
                var due = DUE.get(world);
                while (!due.isEmpty() && due.peek().expires <= world.getGameTime()) {
                    var item = due.remove();
                    Entry current = entry(item.key);
                    // A stale item is skipped. If the handle was renewed at 1030 for 40 ticks, the
                    // entry now expires at 1070, so the old item at 1040 no longer matches.
                    if (current != null && current.nonce == item.nonce && current.expires == item.expires)
                        new Handle(item.key, current.nonce).restoreOriginal();
                }
                if (due.isEmpty()) DUE.remove(world);
            }
        });
        // Entries read from disk have no queue item or lease, so they are restored as soon as
        // their chunk loads. A copy of the map is taken, and the work runs later through the
        // server's executor rather than inside the load event.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            if (e.getChunk() instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel level) {
                if (!chunk.hasData(DATA.get())) return;
                Map<String, Entry> records = Map.copyOf(chunk.getData(DATA.get()));
                level.getServer().execute(() -> {
                    for (var stored : records.entrySet()) {
                        // Reverses id: the decimal string is parsed back into a packed BlockPos.
                        Key key = new Key(level, BlockPos.of(Long.parseLong(stored.getKey())));
                        // A lease is taken first so that the release at the end of restoreOriginal
                        // has one to close.
                        retain(key);
                        new Handle(key, stored.getValue().nonce).restoreOriginal();
                    }
                });
            }
        });
        // Every active entry of this server goes back to its origin, replacing whatever now stands
        // there, so stored blocks are not left suspended across a shutdown.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            for (Key key : List.copyOf(ACTIVE.keySet())) if (key.level.getServer() == e.getServer()) {
                Entry record = entry(key);
                if (record != null) new Handle(key, record.nonce).restoreOriginal();
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Leases still held for this server are closed, covering any entry that could not be
            // restored, and this server's queues are discarded.
            for (Key key : List.copyOf(ACTIVE.keySet())) if (key.level.getServer() == e.getServer()) release(key);
            DUE.keySet().removeIf(level -> level.getServer() == e.getServer());
        });
        // Display copies that were saved with a chunk are dropped when loaded again.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // The event is cancelled and the entity discarded, so the saved copy never joins the
            // level.
            if (e.loadedFromDisk() && e.getEntity().entityTags().contains("fenvilia.spatial_cargo_visual")) {
                e.getEntity().discard();
                e.setCanceled(true);
            }
        });
    }

    private static String id(Key key) {
        // The packed position as a decimal string, used as the attachment key.
        return Long.toString(key.pos.asLong());
    }

    private static Entry entry(Key key) {
        // Returns null when the chunk is not loaded, so callers treat an unloaded cell as holding
        // no entry.
        if (!key.level.hasChunkAt(key.pos)) return null;
        LevelChunk chunk = key.level.getChunkAt(key.pos);
        return chunk.hasData(DATA.get()) ? chunk.getData(DATA.get()).get(id(key)) : null;
    }

    private static void retain(Key key) {
        // Block to chunk coordinates use an arithmetic shift, so x = -1 maps to chunk -1 rather
        // than 0.
        ACTIVE.computeIfAbsent(key, k -> ChunkRetention.request(k.level, Set.of(new ChunkPos(k.pos.getX() >> 4, k.pos.getZ() >> 4))));
    }

    private static void release(Key key) {
        var lease = ACTIVE.remove(key);
        if (lease != null) lease.close();
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    /** One-shot body consumption, not a spatial-cargo escrow. */
    public static boolean consumePlain(ServerLevel level, LivingEntity actor, BlockPos pos, float hardness) {
        // Refuses air, blocks with block entities, unbreakable blocks (negative destroy speed),
        // blocks harder than the limit, cells already holding an entry and cells the actor may not
        // change. Otherwise the block is removed, the removal is recorded in the history, and
        // neighbours are notified, with no entry or receipt created.
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.hasBlockEntity() || state.getDestroySpeed(level, pos) < 0
                || state.getDestroySpeed(level, pos) > hardness || entry(new Key(level, pos)) != null
                || !BlockDestruction.mayChange(level, actor, pos)) return false;
        BlockPayload.detach(level, pos);
        TemporalHistory.destroyed(level, pos, state);
        BlockPayload.notifyNeighbors(level, pos);
        return true;
    }

    public static boolean canTake(ServerLevel level, LivingEntity actor, BlockPos pos, float hardness) {
        // A single-position check without changing the world. Unlike take, an air cell returns
        // false here.
        if (!level.hasChunkAt(pos) || !level.isInWorldBounds(pos) || entry(new Key(level, pos)) != null
                || !BlockDestruction.mayChange(level, actor, pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || state.getDestroySpeed(level, pos) > hardness) return false;
        BlockPayload payload = BlockPayload.capture(level, pos, false);
        // A payload with block entity data counts only if prepare succeeds for it at its own
        // position.
        return payload != null && (!payload.tag().isPresent() || payload.prepare(level, pos) != null);
    }

    /** Atomically capture the non-air blocks and return one receipt per block, or nothing if any is occupied, too hard or not changeable. */
    public static Optional<List<Handle>> take(ServerLevel level, LivingEntity actor,
                                              Collection<BlockPos> positions, int ticks, float hardness) {
        // The static maps and the chunk attachments are plain unsynchronized collections, so all
        // escrow work must run on the server thread.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Escrow requires server thread");
        // Insertion order fixes the order of the returned handles. A position given twice
        // collapses into one key.
        LinkedHashMap<Key, BlockPayload> payloads = new LinkedHashMap<>();
        for (BlockPos p : positions) {
            BlockPos pos = p.immutable();
            // Any unloaded or out-of-bounds position aborts the whole take before anything has
            // been written or removed.
            if (!level.hasChunkAt(pos) || !level.isInWorldBounds(pos)) return Optional.empty();
            BlockState state = level.getBlockState(pos);
            // Empty cells are spatial addresses, not cargo.
            if (state.isAir()) continue;
            Key key = new Key(level, pos);
            if (entry(key) != null || state.getDestroySpeed(level, pos) > hardness
                    || !BlockDestruction.mayChange(level, actor, pos)) return Optional.empty();
            BlockPayload payload = BlockPayload.capture(level, pos, false);
            if (payload == null || payload.tag().isPresent() && payload.prepare(level, pos) == null) return Optional.empty();
            payloads.put(key, payload);
        }
        // A set made only of air produces no receipts.
        if (payloads.isEmpty()) return Optional.empty();
        // Scheduled ticks travel with the cargo.
        Set<BlockPos> positionsWithData = new HashSet<>();
        for (Key key : payloads.keySet()) positionsWithData.add(key.pos);
        // Pending scheduled ticks for the taken cells are captured and folded into each payload,
        // using EMPTY where a cell has none.
        Map<BlockPos, BlockSchedule> schedules = BlockSchedule.capture(level, positionsWithData);
        payloads.replaceAll((key, payload) -> payload.withTicks(
                schedules.getOrDefault(key.pos, BlockSchedule.EMPTY)));
        List<Handle> result = new ArrayList<>();
        for (var saved : payloads.entrySet()) {
            Key key = saved.getKey();
            // A fresh random nonce per entry means a receipt from an earlier take at the same cell
            // cannot act on this entry.
            long nonce = level.getRandom().nextLong();
            LevelChunk chunk = level.getChunkAt(key.pos);
            // Expiry is absolute game time, now plus the requested ticks.
            Entry entry = new Entry(saved.getValue(), level.getGameTime() + ticks, nonce);
            retain(key);
            // getData creates the empty map attachment if the chunk has none yet.
            chunk.getData(DATA.get()).put(id(key), entry);
            schedule(key, entry);
            chunk.markUnsaved();
            result.add(new Handle(key, nonce));
        }
        // The captured ticks are cleared from the world so they do not fire on the emptied cells.
        BlockSchedule.clear(level, schedules.keySet());
        // Only now does the source become empty.
        for (Key key : payloads.keySet()) BlockPayload.detach(level, key.pos);
        return Optional.of(List.copyOf(result));
    }

    /** Export the payload carried by a falling block, or null when the entity is ordinary. */
    public static ItemStack fallingDrop(FallingBlockEntity entity, ServerLevel level, ItemLike resource) {
        // Only falling blocks tagged as cargo that still carry block data are exported. Any other
        // entity returns null so the caller keeps its normal drop.
        if (!entity.entityTags().contains("fenvilia.spatial_falling_cargo") || entity.blockData == null) return null;
        BlockEntity block = BlockEntity.loadStatic(entity.blockPosition(), entity.getBlockState(), entity.blockData, level.registryAccess());
        if (block == null) return null;
        ItemStack stack = new ItemStack(resource);
        stack.applyComponents(block.collectComponents());
        stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(block.getType(), block.saveWithoutMetadata(level.registryAccess())));
        // The data and the tag are stripped so this falling block cannot export its payload a
        // second time.
        entity.blockData = null;
        entity.removeTag("fenvilia.spatial_falling_cargo");
        return stack;
    }

    /**
     * A receipt for one stored block, identified by its cell and nonce. Every operation checks the
     * live entry through current before acting.
     */
    public static final class Handle {
        private final Key key;
        private final long nonce;

        private Handle(Key key, long nonce) {
            this.key = key;
            this.nonce = nonce;
        }

        private Entry current() {
            Entry value = StoredBlocks.entry(key);
            // Returns the entry only while its nonce matches. After a restore, a consume, or a
            // later take at the same cell, this returns null and the receipt is spent.
            return value != null && value.nonce == nonce ? value : null;
        }

        public BlockPos origin() {
            return key.pos;
        }

        public BlockState state() {
            Entry e = current();
            if (e == null) throw new IllegalStateException("Spent block receipt");
            return e.payload.state();
        }

        public ItemStack visualItem() {
            Entry e = current();
            if (e == null) throw new IllegalStateException("Spent block receipt");
            return e.payload.visualItem(key.level, key.pos);
        }

        /** A non-persistent client mirror of the suspended block. */
        public Entity createVisual() {
            // Plain model blocks without a block entity are mirrored as a block display of their
            // state. Anything else uses an item display of the payload's visual item. The entity
            // is created and loaded here but not added to the level.
            BlockState state = state();
            ServerLevel level = key.level;
            TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            Entity visual;
            if (!state.hasBlockEntity() && state.getRenderShape() == RenderShape.MODEL) {
                visual = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                out.store("block_state", BlockState.CODEC, state);
            } else {
                visual = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                out.store("item", ItemStack.CODEC, visualItem());
                out.store("item_display", ItemDisplayContext.CODEC, ItemDisplayContext.NONE);
            }
            // Two ticks of teleport interpolation smooth the display's movement, and the view
            // range limits how far clients render it.
            out.putInt("teleport_duration", 2);
            out.putFloat("view_range", 2f);
            visual.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), out.buildResult()));
            visual.setNoGravity(true);
            visual.noPhysics = true;
            // Tagged so that a copy loaded from disk is discarded.
            visual.addTag("fenvilia.spatial_cargo_visual");
            return visual;
        }

        /** Spawn a one-tick falling block only after the receipt is consumed. */
        public boolean fallAt(Vec3 point) {
            return fallingAt(point) != null;
        }

        /** Same drop, returning the spawned falling block or null. */
        public FallingBlockEntity fallingAt(Vec3 point) {
            // A spent receipt, or a target point in an unloaded chunk, gives null before anything
            // is consumed.
            Entry value = current();
            if (value == null || !key.level.hasChunkAt(BlockPos.containing(point))) return null;
            FallingBlockEntity entity = EntityType.FALLING_BLOCK.create(key.level, EntitySpawnReason.COMMAND);
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, key.level.registryAccess());
            out.store("BlockState", BlockState.CODEC, value.payload.state());
            // Time starts at 1 for the spawned falling block.
            out.putInt("Time", 1);
            value.payload.tag().ifPresent(t -> out.store("TileEntityData", CompoundTag.CODEC, t));
            entity.load(TagValueInput.create(ProblemReporter.DISCARDING, key.level.registryAccess(), out.buildResult()));
            entity.setPos(point);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.addTag("fenvilia.spatial_falling_cargo");
            // The receipt is consumed before spawning. This removes the entry, records the
            // destruction and releases the lease.
            if (!consume()) return null;
            if (key.level.addFreshEntity(entity)) return entity;
            // If spawning fails, the consumed receipt is put back.
            key.level.getChunkAt(key.pos).getData(DATA.get()).put(StoredBlocks.id(key), value);
            StoredBlocks.retain(key);
            StoredBlocks.schedule(key, value);
            return null;
        }

        public boolean active() {
            return current() != null;
        }

        public void renew(int ticks) {
            // Keeps the payload and nonce and sets a new expiry from the current time. A spent
            // receipt does nothing. The earlier queue item is then skipped as stale.
            Entry e = current();
            if (e != null) {
                var chunk = key.level.getChunkAt(key.pos);
                var renewed = new Entry(e.payload, key.level.getGameTime() + ticks, nonce);
                chunk.getData(DATA.get()).put(StoredBlocks.id(key), renewed);
                StoredBlocks.schedule(key, renewed);
                chunk.markUnsaved();
            }
        }

        public boolean restoreOriginal() {
            // Puts the block back at its own cell, replacing whatever stands there.
            return restore(key.pos, true);
        }

        public boolean consume() {
            // Removes the entry without placing anything, records the block as destroyed in the
            // history, and releases the chunk lease.
            Entry consumed = current();
            if (consumed == null) return false;
            var chunk = key.level.getChunkAt(key.pos);
            chunk.getData(DATA.get()).remove(StoredBlocks.id(key));
            chunk.markUnsaved();
            // Drop the attachment once no receipt remains in the chunk.
            if (chunk.getData(DATA.get()).isEmpty()) chunk.removeData(DATA.get());
            TemporalHistory.destroyed(key.level, key.pos, consumed.payload.state());
            StoredBlocks.release(key);
            return true;
        }

        public boolean shatter(BlockPos point, LivingEntity actor) {
            // Tries to place the block at the given point only if that cell is air. If that fails,
            // it falls back to the origin with replacement, and the block is then destroyed
            // wherever it landed, with no hardness limit.
            if (!restore(point, false)) {
                if (!restoreOriginal()) return false;
                point = key.pos;
            }
            boolean destroyed = BlockDestruction.destroy(key.level, actor, point,
                    Float.MAX_VALUE, new DestructionPolicy(false, true, 1));
            // Ticks left at the cell are cleared only when the destruction succeeded.
            if (destroyed) BlockSchedule.clear(key.level, Set.of(point));
            return destroyed;
        }

        public boolean restore(BlockPos to, boolean replace) {
            Entry e = current();
            if (e == null) return false;
            ServerLevel level = key.level;
            // The world border is not checked when returning to the origin, so a block can always
            // go back home. Placing elsewhere without replace requires an air cell.
            if (!level.isInWorldBounds(to) || !level.hasChunkAt(to)
                    || !to.equals(key.pos) && !level.getWorldBorder().isWithinBounds(to)
                    || !replace && !level.getBlockState(to).isAir()) return false;
            BlockEntity prepared = e.payload.prepare(level, to);
            // If block entity data is present but cannot be prepared, nothing changes and the
            // receipt stays active.
            if (e.payload.tag().isPresent() && prepared == null) return false;
            // Clear pending ticks at the destination before placing.
            BlockSchedule.capture(level, Set.of(to));
            BlockSchedule.clear(level, Set.of(to));
            // The entry is removed from the origin's chunk, where it is stored, not from the
            // destination's chunk.
            var chunk = level.getChunkAt(key.pos);
            chunk.getData(DATA.get()).remove(StoredBlocks.id(key));
            chunk.markUnsaved();
            if (chunk.getData(DATA.get()).isEmpty()) chunk.removeData(DATA.get());
            // When replacing, the occupying block is destroyed with drops before the payload is
            // placed.
            if (!level.getBlockState(to).isAir()) level.destroyBlock(to, true);
            BlockSchedule.clear(level, Set.of(to));
            // The payload is placed with the block entity prepared above. The lease is then
            // released and neighbours at the destination are notified.
            e.payload.place(level, to, prepared);
            StoredBlocks.release(key);
            BlockPayload.notifyNeighbors(level, to);
            return true;
        }
    }
}
