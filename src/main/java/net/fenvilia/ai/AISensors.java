/*
 * Carries one frame of scanner state from the server to a client: visibility, a color, a hostile
 * count, marks, an optional waypoint and up to eight work lines. The codec writes the fields in a
 * fixed order, and the decoder reads them back in that same order, rejecting frames whose counts
 * fall outside fixed limits. On the client, each received frame is handed to the static receiver.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Scanner state sent from the server to the client. */
public record AISensors(boolean visible, int color, int hostile, boolean limited, List<AISensors.Mark> marks,
        Optional<AILocations.Place> waypoint, List<String> work) implements CustomPacketPayload {
    public static final Type<AISensors> TYPE = new Type<>(Identifier.parse("fenvilia:ai_sensors"));
    /**
     * The writer's field order must match the reader below exactly; the waypoint is preceded by a
     * presence flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AISensors> CODEC = StreamCodec.of((b, v) -> {
        b.writeBoolean(v.visible); b.writeInt(v.color); b.writeVarInt(v.hostile); b.writeBoolean(v.limited);
        b.writeVarInt(v.marks.size());
        for (Mark m : v.marks) { b.writeVarInt(m.id); b.writeUUID(m.uuid); b.writeInt(m.color); }
        b.writeBoolean(v.waypoint.isPresent());
        v.waypoint.ifPresent(p -> ByteBufCodecs.fromCodec(AILocations.Place.CODEC).encode(b, p));
        b.writeVarInt(v.work.size());
        // Each line is written with a 160-character limit, matching readUtf(160) when reading.
        for (String line : v.work) b.writeUtf(line, 160);
    }, b -> {
        boolean show = b.readBoolean(); int color = b.readInt();
        int hostile = b.readVarInt(); boolean limited = b.readBoolean();
        int size = b.readVarInt();
        // Counts are checked before any mark is read: at most 64 marks and a hostile count from 0
        // to 128, or the whole frame is rejected.
        if (size < 0 || size > 64 || hostile < 0 || hostile > 128) throw new IllegalArgumentException("Invalid AI sensor frame");
        ArrayList<Mark> marks = new ArrayList<>();
        for (int i = 0; i < size; i++) marks.add(new Mark(b.readVarInt(), b.readUUID(), b.readInt()));
        Optional<AILocations.Place> waypoint = b.readBoolean() ? Optional.of(ByteBufCodecs.fromCodec(AILocations.Place.CODEC).decode(b)) : Optional.empty();
        // The work panel accepts at most eight lines.
        int count = b.readVarInt(); if (count < 0 || count > 8) throw new IllegalArgumentException("Invalid AI work panel");
        ArrayList<String> work = new ArrayList<>();
        for (int i = 0; i < count; i++) work.add(b.readUtf(160));
        return new AISensors(show, color, hostile, limited, marks, waypoint, work);
    });
    /**
     * Defaults to a no-op, so frames that arrive before it is replaced are ignored.
     */
    public static Consumer<AISensors> receiver = v -> {};

    public AISensors(boolean visible, int color, int hostile, boolean limited, List<Mark> marks,
                     Optional<AILocations.Place> waypoint) { this(visible, color, hostile, limited, marks, waypoint, List.of()); }

    /**
     * List.copyOf makes both lists unmodifiable and rejects null elements.
     */
    public AISensors { marks = List.copyOf(marks); work = List.copyOf(work); }

    public AISensors withWork(List<String> lines) { return new AISensors(visible, color, hostile, limited, marks, waypoint, lines); }

    @Override public Type<AISensors> type() { return TYPE; }

    public void send(ServerPlayer p) { PacketDistributor.sendToPlayer(p, this); }

    public static void register(IEventBus bus) {
        // Registered under protocol version 1; handling is queued onto the client's main thread
        // before receiver runs.
        bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(TYPE, CODEC, (v, c) -> c.enqueueWork(() -> receiver.accept(v))));
    }

    /**
     * Each mark is encoded as a var-int id, a UUID and a full int color.
     */
    public record Mark(int id, UUID uuid, int color) {}
}
