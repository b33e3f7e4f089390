/*
 * Tracks bounded, time-limited editing sessions centred on a player and performs all-or-nothing
 * block relocations inside them. open checks the thread and limits, refuses temporal sessions that
 * overlap temporal history or other active temporal sessions, retains every chunk the sphere's
 * bounding square touches, and adds the session to a shared identity set. A session filters each
 * move through covers and hands it to relocate. relocate captures every payload and scheduled tick
 * and checks permission before it clears, detaches and places anything. Listeners installed by
 * register close sessions that become invalid, whose owner logs out, or whose server stops.
 */
package net.fenvilia.power.spacetime;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.SerumEffects;

public final class WorldChanges {
    /** Implemented by holders that can give up resources they carry. */
    public interface TransportStorage { void relinquishTransportedResources(); }
    /**
     * Identity-based, so sessions are told apart by instance. open and close change it, and the
     * overlap checks and event listeners read it.
     */
    private static final Set<Session> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());

    private WorldChanges() {}

    /**
     * Each call adds another set of listeners. Each listener iterates a copied list because close
     * removes the session from ACTIVE, which would otherwise break the live iteration.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ACTIVE.stream().toList().forEach(s -> {
            // Only sessions on the ticking server are checked, and they close once valid() turns
            // false.
            if (s.level.getServer() == e.getServer() && !s.valid()) s.close();
        }));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> ACTIVE.stream().toList().forEach(s -> {
            if (s.ownerId.equals(e.getEntity().getUUID())) s.close();
        }));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ACTIVE.stream().toList().forEach(s -> {
            if (s.level.getServer() == e.getServer()) s.close();
        }));
    }

    /**
     * Two spheres overlap when the distance between centres is at most the sum of the radii,
     * compared in squared form. For example, a radius-5 session at the origin and a query of
     * radius 3 at (8,0,0) give 64 <= 64, so touching counts as overlap.
     */
    public static boolean temporalOverlap(ServerLevel level, BlockPos c, int r) {
        return ACTIVE.stream().anyMatch(s -> s.temporal && !s.closed && s.level == level && s.center.distSqr(c) <= Math.pow(s.radius + r, 2));
    }

    /**
     * Throws on the wrong thread or when radius is outside 1-20 or duration outside 1-1200 ticks.
     * Returns empty on a temporal overlap or when chunk retention fails.
     */
    public static Optional<Session> open(ServerPlayer owner, BlockPos c, int r, int t, boolean temporal) {
        ServerLevel l = owner.level();
        if (!l.getServer().isSameThread()) throw new IllegalStateException("World transactions require server thread");
        if (r < 1 || r > 20 || t < 1 || t > 1200) throw new IllegalArgumentException("Invalid bounded history");
        if (temporal && TemporalHistory.overlaps(l, c, r)) return Optional.empty();
        if (temporal && ACTIVE.stream().anyMatch(s -> s.temporal && s.level == l && s.center.distSqr(c) <= Math.pow(s.radius + r, 2))) return Optional.empty();
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Shifting right by 4 floor-divides block coordinates into chunk coordinates, including
        // negatives. For x = -3 and r = 5, (-8)>>4 = -1 and 2>>4 = 0, so chunk columns -1 and 0
        // are retained.
        for (int x = (c.getX()-r)>>4, mx = (c.getX()+r)>>4; x <= mx; x++) for (int z = (c.getZ()-r)>>4, mz = (c.getZ()+r)>>4; z <= mz; z++) chunks.add(new ChunkPos(x, z));
        // The session is created and registered only when a lease comes back, and an empty result
        // passes through as no session.
        return ChunkRetention.retainLoaded(l, chunks).map(k -> {
            Session s = new Session(owner, c.immutable(), r, t, temporal, k);
            ACTIVE.add(s); return s;
        });
    }

    public static int activeSessions() { return ACTIVE.size(); }

    public static boolean relocate(ServerLevel level, Map<BlockPos, BlockPos> moves, Predicate<BlockPos> covered, LivingEntity actor, boolean temporal) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException("World transactions require server thread");
        // The count of distinct destinations must equal the count of moves, so two sources aimed
        // at one destination are refused.
        if (moves.isEmpty() || new HashSet<>(moves.values()).size() != moves.size()) return false;
        LinkedHashMap<BlockPos, BlockPayload> data = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockEntity> created = new LinkedHashMap<>();
        for (var move : moves.entrySet()) {
            BlockPos from = move.getKey(), to = move.getValue();
            // A destination must be air unless it is itself a source in this move set, which lets
            // chains and swaps go through.
            if (!covered.test(from) || !covered.test(to) || !level.isInWorldBounds(from) || !level.isInWorldBounds(to)
                    || !moves.containsKey(to) && !level.getBlockState(to).isAir()) return false;
            // Everything is captured and prepared before any write, so any early false leaves the
            // world unchanged.
            BlockPayload payload = BlockPayload.capture(level, from, temporal);
            if (payload == null) return false;
            data.put(from.immutable(), payload);
            BlockEntity prepared = payload.prepare(level, to);
            // A payload that carries block-entity data but cannot prepare an entity at its
            // destination aborts the whole move.
            if (payload.tag().isPresent() && prepared == null) return false;
            if (prepared != null) created.put(to.immutable(), prepared);
        }
        // Ticks are gathered at both sources and destinations so all of them are cleared below,
        // but only those at sources are attached to payloads.
        HashSet<BlockPos> affectedSchedules = new HashSet<>(data.keySet());
        affectedSchedules.addAll(moves.values());
        Map<BlockPos, BlockSchedule> scheduledTicks = BlockSchedule.capture(level, affectedSchedules);
        data.replaceAll((p, payload) -> payload.withTicks(scheduledTicks.getOrDefault(p, BlockSchedule.EMPTY)));
        // Every source starts as null (air). Destinations are then overwritten, so in a swap A->B,
        // B->A both positions end holding the incoming payload.
        LinkedHashMap<BlockPos, BlockPayload> finalStates = new LinkedHashMap<>();
        for (BlockPos source : data.keySet()) finalStates.put(source, null);
        for (var move : moves.entrySet()) finalStates.put(move.getValue(), data.get(move.getKey()));
        LinkedHashSet<BlockPos> targets = new LinkedHashSet<>();
        // BlockStates are compared by reference. A position is skipped only when its states match
        // and neither side has tag or frozen data, so stone moved onto a spot vacated by stone is
        // left alone.
        for (var finalState : finalStates.entrySet()) {
            BlockPayload oldState = data.get(finalState.getKey()), newState = finalState.getValue();
            BlockState beforeState = oldState == null ? Blocks.AIR.defaultBlockState() : oldState.state();
            BlockState afterState = newState == null ? Blocks.AIR.defaultBlockState() : newState.state();
            if (beforeState != afterState || oldState != null && (oldState.tag().isPresent() || oldState.frozen().isPresent())
                    || newState != null && (newState.tag().isPresent() || newState.frozen().isPresent())) targets.add(finalState.getKey());
        }
        targets.addAll(scheduledTicks.keySet());
        // Every target is checked before any change, and one refusal aborts everything. With a
        // null actor the check is skipped.
        if (actor != null && !targets.stream().allMatch(p -> BlockDestruction.mayChange(level, actor, p))) return false;
        // Scheduled ticks were captured into the payloads above; clear them at their current positions.
        BlockSchedule.clear(level, scheduledTicks.keySet());
        // All targeted sources are detached before any placement, so a position that is both
        // source and destination is emptied before its incoming block arrives.
        for (BlockPos p : data.keySet()) if (targets.contains(p)) BlockPayload.detach(level, p);
        for (var move : moves.entrySet()) if (targets.contains(move.getValue())) data.get(move.getKey()).place(level, move.getValue(), created.get(move.getValue()));
        // Temporal moves skip neighbour updates. Otherwise updates come after every placement, so
        // neighbours see the final layout.
        if (!temporal) for (BlockPos p : targets) BlockPayload.notifyNeighbors(level, p);
        return true;
    }

    public static final class Session implements AutoCloseable {
        /**
         * The owner is held weakly so the session does not keep a player object alive, and ownerId
         * still lets the logout listener match after the reference clears.
         */
        private final WeakReference<ServerPlayer> owner; private final UUID ownerId; private final ServerLevel level; private final BlockPos center; private final int radius; private final long expiry; private final boolean temporal; private final ChunkRetention.Lease lease;
        private boolean closed;
        private Session(ServerPlayer owner, BlockPos center, int radius, int ticks, boolean temporal, ChunkRetention.Lease lease) {
            // The expiry is absolute game time. Opened at 1000 with 200 ticks, the session stays
            // valid while game time is below 1200.
            this.owner = new WeakReference<>(owner); ownerId = owner.getUUID(); level = owner.level(); this.center = center; this.radius = radius; expiry = level.getGameTime() + ticks; this.temporal = temporal; this.lease = lease;
        }
        /**
         * The session ends on close, owner removal or death, a change of level, expiry, or the
         * owner gaining the genetic destabilizer effect.
         */
        public boolean valid() { ServerPlayer o = owner.get(); return !closed && o != null && !o.isRemoved() && o.isAlive() && o.level() == level && level.getGameTime() < expiry && !o.hasEffect(SerumEffects.GENETIC_DESTABILIZER); }
        /**
         * Validity is re-checked on every call, and the lease must both cover the position and
         * report ready.
         */
        public boolean covers(BlockPos p) { return valid() && p.distSqr(center) <= radius*radius && lease.covers(level, p) && lease.ready() && level.isInWorldBounds(p); }
        public boolean relocate(Map<BlockPos, BlockPos> moves) { return valid() && WorldChanges.relocate(level, moves, this::covers, owner.get(), temporal); }
        /**
         * The close is idempotent, so the session is removed and its chunk lease released only on
         * the first call.
         */
        @Override public void close() { if (closed) return; closed = true; ACTIVE.remove(this); lease.close(); }
    }
}
