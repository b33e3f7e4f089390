/*
 * Defines a client-to-server query listing up to 128 block positions and a server-to-client reply
 * that marks which of those positions hold detectable electrical infrastructure. Each mark records
 * whether the block is an RF energy-handler block and whether it is active. `register` wires both
 * payloads together. Queries are rate-limited per player through `REQUESTS`, answered by
 * `inspect`, and sent back as replies. On the client each reply goes to the static `receiver` on
 * the main thread. `REQUESTS` is emptied when the server stops.
 */
package net.fenvilia.power.electrokinesis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/** Payloads for querying and reporting detectable electrical infrastructure in one dimension. */
public final class ElectricalSightPackets {
    /**
     * Client-side hook that starts as a no-op and is meant to be replaced. It is invoked inside
     * `enqueueWork`, so it runs on the game thread rather than the network thread.
     */
    public static Consumer<Reply> receiver = reply -> {};
    /**
     * Holds the stamp of each player's last accepted query. Keys are weak, so an entry disappears
     * once its player object is no longer reachable.
     */
    private static final Map<ServerPlayer, Stamp> REQUESTS = new WeakHashMap<>();

    /** Build a bounded server snapshot of the queried detectable infrastructure around the player. */
    public static Reply inspect(ServerPlayer player, Query query) {
        ServerLevel level = player.level();
        var marks = new ArrayList<Mark>();
        // Every gate must pass or the reply comes back with an empty mark list. The 128 cap is
        // checked here as well as in the decoder, because a `Query` can also be built directly on
        // the server.
        if (PureEnergy.active(player) && ElectricalEnergy.owns(player)
                && query.positions.size() <= 128) {
            for (BlockPos position : query.positions) {
                // Skips positions in unloaded chunks, so a query never forces chunk loading. Also
                // skips positions outside the world border and block centres more than 80 blocks
                // from the eye (6400 is 80 squared).
                if (!level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                        || player.getEyePosition().distanceToSqr(position.getCenter()) > 6400.0) {
                    continue;
                }
                BlockState state = level.getBlockState(position);
                if (!ElectricalInfrastructure.detectable(state)) continue;
                boolean rf = ElectricalInfrastructure.rf(state);
                boolean active;
                if (rf) {
                    // First asks the handler with no side. Then it tries each of the six
                    // directions and stops at the first handler that reports a positive stored
                    // amount.
                    EnergyHandler handler = ElectricalInfrastructure.handler(level, position, null);
                    active = handler != null && handler.getAmountAsLong() > 0L;
                    for (var side : Direction.values()) {
                        if (active) break;
                        handler = ElectricalInfrastructure.handler(level, position, side);
                        active = handler != null && handler.getAmountAsLong() > 0L;
                    }
                } else {
                    // Non-RF detectable blocks count as active when their redstone source rate,
                    // queried with argument 1, is positive.
                    active = ElectricalRedstone.sourceRate(level, position, 1) > 0;
                }
                // Copies the position with `immutable()` so the mark does not share a position
                // object with the query list.
                marks.add(new Mark(position.immutable(), rf, active));
            }
            // The dimension id string is sent in both branches, including the empty one.
            return new Reply(level.dimension().identifier().toString(), List.copyOf(marks));
        }
        return new Reply(level.dimension().identifier().toString(), List.of());
    }

    public static void register(IEventBus bus) {
        // Registrar version "1" applies to both payloads.
        bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(Reply.TYPE, Reply.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> receiver.accept(payload)))
                .playToServer(Query.TYPE, Query.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        long now = player.level().getGameTime();
                        Stamp previous = REQUESTS.get(player);
                        // Accept at most one query per player every 5 ticks in the same level.
                        if (previous != null && previous.level == player.level() && now - previous.tick < 5L) return;
                        // The stamp is written before the `PureEnergy` check, so a query rejected
                        // for inactive power still uses up the player's 5-tick slot.
                        REQUESTS.put(player, new Stamp(player.level(), now));
                        if (!PureEnergy.active(player)) return;
                        PacketDistributor.sendToPlayer(player, inspect(player, payload));
                    }
                })));
        // Registered on the game event bus, not the mod bus passed in, because server lifecycle
        // events are posted there.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> REQUESTS.clear());
    }

    private ElectricalSightPackets() {}

    public record Mark(BlockPos pos, boolean rf, boolean active) {}
    private record Stamp(Level level, long tick) {}

    /** Client request listing the block positions to inspect. */
    public record Query(List<BlockPos> positions) implements CustomPacketPayload {
        public static final Type<Query> TYPE = new Type<>(Identifier.parse("fenvilia:electrical_sight_query"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Query> CODEC = StreamCodec.of(
                (buffer, query) -> {
                    buffer.writeVarInt(query.positions.size());
                    for (BlockPos position : query.positions) buffer.writeBlockPos(position);
                },
                buffer -> {
                    int count = buffer.readVarInt();
                    // Rejects negative or oversized counts before reading any positions, so a
                    // malformed packet fails without reading or building a huge list.
                    if (count < 0 || count > 128)
                        throw new IllegalArgumentException("Electrical sight batch");
                    var positions = new ArrayList<BlockPos>();
                    for (int index = 0; index < count; index++) positions.add(buffer.readBlockPos());
                    return new Query(List.copyOf(positions));
                });
        @Override
        public Type<Query> type() { return TYPE; }
    }

    public record Reply(String dimension, List<Mark> marks) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(Identifier.parse("fenvilia:electrical_sight_reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of(
                (buffer, reply) -> {
                    // The dimension string is limited to 256 characters on both write and read.
                    buffer.writeUtf(reply.dimension, 256);
                    buffer.writeVarInt(reply.marks.size());
                    for (Mark mark : reply.marks) {
                        buffer.writeBlockPos(mark.pos);
                        buffer.writeBoolean(mark.rf);
                        buffer.writeBoolean(mark.active);
                    }
                },
                buffer -> {
                    String dimension = buffer.readUtf(256);
                    int count = buffer.readVarInt();
                    if (count < 0 || count > 128)
                        throw new IllegalArgumentException("Electrical sight batch");
                    var marks = new ArrayList<Mark>();
                    for (int index = 0; index < count; index++)
                        marks.add(new Mark(buffer.readBlockPos(), buffer.readBoolean(), buffer.readBoolean()));
                    return new Reply(dimension, List.copyOf(marks));
                });
        @Override
        public Type<Reply> type() { return TYPE; }
    }
}
