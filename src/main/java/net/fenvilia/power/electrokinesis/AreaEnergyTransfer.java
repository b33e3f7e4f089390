/*
 * Moves energy each tick between a player's electrical reserve and nearby energy blocks or
 * redstone, within RADIUS of the player's body center. update caches candidate blocks in a
 * per-player Session and rescans when the player enters a new block or every 10 ticks. Each tick
 * it rechecks reach and line of sight, builds endpoints and splits the budget across them. Flow
 * effects for the endpoints that were served go into the player's AREA_FX data, and stop and clear
 * end sessions.
 */
package net.fenvilia.power.electrokinesis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class AreaEnergyTransfer {
    public static final int RADIUS = 8, MAX_TARGETS = 256;
    private static final class Session {
        /**
         * Game time at which the cached block list expires.
         */
        long refresh;
        /**
         * The block that contained the body center at the last scan.
         */
        BlockPos origin;
        List<BlockPos> blocks = List.of();

    }

    /**
     * Offsets up to the square root of 90 (about 9.5 blocks), sorted nearest first, so the
     * MAX_TARGETS cap keeps the closest blocks. The bound is wider than RADIUS because the final
     * distance check measures from the body center, which is not aligned to the block grid.
     */
    private static final List<BlockPos> OFFSETS = new ArrayList<>();
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    static {
        for (final var position : BlockPos.betweenClosed(-9, -9, -9, 9, 9, 9))
            if (position.distSqr(BlockPos.ZERO) <= 90.0) OFFSETS.add(position.immutable());
        OFFSETS.sort(Comparator.comparingDouble(position -> position.distSqr(BlockPos.ZERO)));
    }

    /**
     * A negative mode absorbs energy into the reserve, and any other mode sends it out. rate caps
     * each endpoint's share per tick, and redstoneCost is the charge for powering one redstone
     * block.
     */
    public static void update(final ServerPlayer player, final int mode, final int rate, final int redstoneCost) {
        final var level = player.level();
        // Sending with an empty reserve ends the session and the redstone output.
        if (mode > 0 && ElectricalEnergy.stored(player) == 0) {
            stop(player); ElectricalRedstone.stop(level, player.getUUID()); return;
        }
        final var time = level.getGameTime();
        var session = SESSIONS.get(player);
        if (session == null) {
            session = new Session(); SESSIONS.put(player, session);
            // A new session first stops any redstone state left over for this player.
            ElectricalRedstone.stop(level, player.getUUID());
        }
        /* Zielblöcke bei Positionswechsel oder spätestens alle 10 Ticks neu suchen. */
        final var center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        final var origin = BlockPos.containing(center);
        if (session.origin == null || !session.origin.equals(origin) || time >= session.refresh) {
            final var found = new ArrayList<BlockPos>();
            for (final var offset : OFFSETS) {
                final var position = origin.offset(offset);
                if (!level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                        || position.getCenter().distanceToSqr(center) > RADIUS * RADIUS) {
                    continue;
                }
                final var state = level.getBlockState(position);
                // Upper door halves are skipped, so each door is counted once through its lower
                // half.
                if (!ElectricalInfrastructure.detectable(state)
                        || state.getBlock() instanceof DoorBlock
                                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                    continue;
                }
                found.add(position);
                if (found.size() >= MAX_TARGETS) {
                    break;
                }
            }
            session.blocks = List.copyOf(found); session.origin = origin; session.refresh = time + 10;
        }
        var remaining = rate;
        final var effects = new ArrayList<ElectricalEnergy.Flow>();
        final var reserve = ElectricalEnergy.handler(player);
        // Absorbing, or having an empty reserve, stops this player's redstone output.
        if (mode < 0 || ElectricalEnergy.stored(player) == 0) ElectricalRedstone.stop(level, player.getUUID());
        final record Endpoint(BlockPos pos, Vec3 point, EnergyHandler energy, int redstone) {
        }
        final var endpoints = new ArrayList<Endpoint>();
        for (final var position : session.blocks) {
            // Cached blocks are rechecked every tick, because the player can move within the same
            // block or lose the right to interact.
            if (!level.hasChunkAt(position) || !level.mayInteract(player, position)
                    || position.getCenter().distanceToSqr(center) > RADIUS * RADIUS) continue;
            final var state = level.getBlockState(position);
            // Redstone wire is aimed just above the floor of its block, where the thin wire lies.
            final var point = state.getBlock() instanceof RedStoneWireBlock
                    ? Vec3.atLowerCornerOf(position).add(0.5, 0.04, 0.5) : position.getCenter();
            final var hit = ElectricalTargets.rawSegment(player, player.getEyePosition(), point);
            // A ray that hits a different block means the target is hidden. A ray that hits
            // nothing, or hits the target itself, counts as seen.
            if (hit.getType() == HitResult.Type.BLOCK && !hit.getBlockPos().equals(position)) continue;
            final var energy = ElectricalInfrastructure.handler(level, position, hit.getDirection());
            if (energy != null) {
                // Energy blocks qualify only if they have energy to give when absorbing, or free
                // capacity when sending. The handler is looked up on the face the ray hit.
                if (mode < 0 ? energy.getAmountAsLong() > 0 : energy.getAmountAsLong() < energy.getCapacityAsLong()) {
                    endpoints.add(new Endpoint(position, point, energy, 0));
                }
            }
            else if (mode < 0) {
                // Without an energy handler, absorbing uses redstone sources with a positive rate.
                final var redstone = ElectricalRedstone.sourceRate(level, position, player.getData(ElectricalEnergy.INTENSITY));
                if (redstone > 0) endpoints.add(new Endpoint(position, point, null, redstone));
            }
            else if (redstoneCost > 0 && ElectricalRedstone.accepts(state)) {
                // When sending, a block that accepts redstone is stored with its cost negated.
                endpoints.add(new Endpoint(position, point, null, -redstoneCost));
            }
        }
        /* Beim Absorbieren aus mehreren Quellen verdoppelt sich das Budget. */
        if (mode < 0 && endpoints.size() > 1) remaining = rate * 2;
        // The first endpoint rotates with game time: three endpoints at time 100 start at index 1.
        final var start = endpoints.isEmpty() ? 0 : Math.floorMod(time, endpoints.size());
        for (var index = 0; index < endpoints.size() && remaining > 0; index++) {
            final var endpoint = endpoints.get((start + index) % endpoints.size());
            final var position = endpoint.pos();
            // Each endpoint gets the remaining budget divided by the endpoints still unserved, at
            // least 1 and at most rate. With 200 over 3, the shares are 66, 67 and 67, and
            // anything an endpoint leaves unused passes on to the later ones.
            final var allocation = Math.min(rate, Math.max(1, remaining / (endpoints.size() - index)));
            var transferred = 0;
            final var target = endpoint.energy();
            if (target != null) {
                transferred = EnergyTransfer.move(mode < 0 ? target : reserve, mode < 0 ? reserve : target, allocation);
            }
            else if (mode < 0) {
                final var limit = Math.min(allocation, endpoint.redstone());
                try (final var transaction = Transaction.openRoot()) {
                    // Inserts up to the smaller of the share and the source rate, commits, and
                    // then reports the drawn amount to ElectricalRedstone.
                    transferred = reserve.insert(limit, transaction); transaction.commit();
                }
                if (transferred > 0) ElectricalRedstone.absorbed(level, position, player.getData(ElectricalEnergy.INTENSITY));
            }
            else if (remaining >= redstoneCost && ElectricalEnergy.stored(player) >= redstoneCost
                    && ElectricalRedstone.deliverArea(level, position, player) && ElectricalEnergy.spend(player, redstoneCost)) {
                // Requires both the budget and the reserve to hold at least redstoneCost, plus a
                // successful delivery and spend.
                transferred = redstoneCost;
            }
            remaining -= transferred;
            if (transferred > 0 && effects.size() < 16) {
                // At most 16 effects are kept, each stamped with time + 8.
                effects.add(new ElectricalEnergy.Flow(endpoint.point(), mode, time + 8));
            }
        }
        // Sorting by coordinates removes the order set by the rotating start, so the comparison
        // below sees only real changes.
        effects.sort(Comparator.comparingDouble((ElectricalEnergy.Flow effect) -> effect.target().x)
                .thenComparingDouble(effect -> effect.target().y)
                .thenComparingDouble(effect -> effect.target().z));
        /* Effekte nur bei Änderungen oder alle 5 Ticks neu setzen. */
        final var oldEffects = player.getData(ElectricalEnergy.AREA_FX);
        // Only mode and target are compared. The list is also rewritten every 5 ticks, which keeps
        // the stored time + 8 ahead of the game time.
        var changed = oldEffects.size() != effects.size();
        if (!changed) {
            for (var i = 0; i < effects.size(); i++) {
                if (oldEffects.get(i).mode() != mode || !oldEffects.get(i).target().equals(effects.get(i).target())) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed || time % 5 == 0) player.setData(ElectricalEnergy.AREA_FX, List.copyOf(effects));
    }

    public static void stop(final ServerPlayer player) {
        // Redstone is stopped only if a session existed, and the effect list is written only when
        // it is not already empty.
        if (SESSIONS.remove(player) != null) ElectricalRedstone.stop(player.level(), player.getUUID());
        if (!player.getData(ElectricalEnergy.AREA_FX).isEmpty()) {
            player.setData(ElectricalEnergy.AREA_FX, List.of());
        }
    }

    /**
     * Drops every session without touching redstone or effect data.
     */
    public static void clear() {
        SESSIONS.clear();
    }

    private AreaEnergyTransfer() {

    }
}
