/*
 * Defines the custom payloads that carry folding data between server and client and registers
 * their handlers. The server sends the portal list (State), chunk data for one side of a portal
 * (Chunk) and entity packets for that side (Actors); the client sends Watch to mark whether it is
 * watching a side. Each clientbound handler moves to the main thread and hands the payload to a
 * static consumer, which client code has to replace for the payload to have any effect. A portal
 * side is named throughout by the portal id plus a reverse flag.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network payloads for folding.  Chunk and entity data reuse vanilla's
 * packet stream codecs.
 */
public final class FoldPackets {
	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
		// Every payload id sits in the fenvilia namespace with a fold_ prefix, such as fold_state;
		// the raw type lets one helper serve every payload class.
		return new CustomPacketPayload.Type(Identifier.parse("fenvilia:fold_" + name));
	}

	static void plane(RegistryFriendlyByteBuf b, FoldGeometry.Plane p) {
		b.writeDouble(p.center().x);
		b.writeDouble(p.center().y);
		b.writeDouble(p.center().z);
		b.writeFloat(p.yaw());
		// Writes 32 bytes: three doubles, then yaw and pitch as floats; the reader must use the
		// same order.
		b.writeFloat(p.pitch());
	}

	static FoldGeometry.Plane plane(RegistryFriendlyByteBuf b) {
		// Java evaluates constructor arguments left to right, so the reads happen in the same
		// order as the writes.
		return new FoldGeometry.Plane(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readFloat());
	}

	/**
	 * Client-side sinks for incoming payloads; they start as no-ops, so payloads that arrive
	 * before these are assigned are dropped.
	 */
	public static Consumer<State> states = p -> {};

	public static Consumer<Chunk> chunks = p -> {};

	public static Consumer<Actors> actors = p -> {};

	public static void register(IEventBus bus) {
		// Protocol version 1; every handler goes through enqueueWork, so the consumers and the
		// watch call run on the main thread rather than the network thread.
		bus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar("1").playToClient(State.TYPE, State.CODEC, (p, c) -> c.enqueueWork(() -> states.accept(p))).playToClient(Chunk.TYPE, Chunk.CODEC, (p, c) -> c.enqueueWork(() -> chunks.accept(p))).playToClient(Actors.TYPE, Actors.CODEC, (p, c) -> c.enqueueWork(() -> actors.accept(p))).playToServer(Watch.TYPE, Watch.CODEC, (p, c) -> c.enqueueWork(() -> {
			// Watch requests are acted on only when the sender is a server-side player.
			if (c.player() instanceof ServerPlayer user) Folding.watch(user, p);
		})));
	}

	public record Portal(UUID id, UUID owner, String dimension, FoldGeometry.Plane a, FoldGeometry.Plane b, long expires) {
		public FoldGeometry.Link link(boolean reverse) {
			// With reverse false the link maps plane a onto plane b; with reverse true it maps b
			// onto a.
			return reverse ? new FoldGeometry.Link(this.b, this.a) : new FoldGeometry.Link(this.a, this.b);
		}
	}

	public record State(List<Portal> portals) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = FoldPackets.type("state");

		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, p) -> {
			b.writeVarInt(p.portals.size());
			for (var v : p.portals) {
				b.writeUUID(v.id);
				b.writeUUID(v.owner);
				// Dimension text is capped at 256 characters on both write and read.
				b.writeUtf(v.dimension, 256);
				plane(b, v.a);
				plane(b, v.b);
				b.writeLong(v.expires);
			}
		}, b -> {
			int n = b.readVarInt();
			// The count is bounded to 0 through 1024 before the loop reads any portal.
			if (n < 0 || n > 1024) throw new IllegalArgumentException("Too many portals");
			var list = new ArrayList<Portal>();
			for (int i = 0; i < n; i++) list.add(new Portal(b.readUUID(), b.readUUID(), b.readUtf(256), plane(b), plane(b), b.readLong()));
			// The decoded list is made unmodifiable.
			return new State(List.copyOf(list));
		});

		@Override public CustomPacketPayload.Type<State> type() {
			return TYPE;
		}
	}

	public record Chunk(UUID portal, boolean reverse, int centerX, int centerZ, ClientboundLevelChunkWithLightPacket data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Chunk> TYPE = FoldPackets.type("chunk");

		public static final StreamCodec<RegistryFriendlyByteBuf, Chunk> CODEC = StreamCodec.of((b, p) -> {
			b.writeUUID(p.portal);
			b.writeBoolean(p.reverse);
			b.writeInt(p.centerX);
			b.writeInt(p.centerZ);
			// The chunk body reuses the vanilla chunk-with-light codec after the portal id, side
			// flag and center coordinates.
			ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(b, p.data);
		}, b -> new Chunk(b.readUUID(), b.readBoolean(), b.readInt(), b.readInt(), ClientboundLevelChunkWithLightPacket.STREAM_CODEC.decode(b)));

		@Override public CustomPacketPayload.Type<Chunk> type() {
			return TYPE;
		}
	}

	/** Tells the server whether the client is watching one side of a portal. */
	public record Watch(UUID portal, boolean reverse, boolean active) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Watch> TYPE = FoldPackets.type("watch");

		public static final StreamCodec<RegistryFriendlyByteBuf, Watch> CODEC = StreamCodec.of((b, p) -> {
			b.writeUUID(p.portal);
			b.writeBoolean(p.reverse);
			b.writeBoolean(p.active);
		}, b -> new Watch(b.readUUID(), b.readBoolean(), b.readBoolean()));

		@Override public CustomPacketPayload.Type<Watch> type() {
			return TYPE;
		}
	}

	/**
	 * One remote entity: its spawn packet, its synced data, and its equipment when there is any.
	 */
	public record Actor(ClientboundAddEntityPacket spawn, ClientboundSetEntityDataPacket data, Optional<ClientboundSetEquipmentPacket> equipment) {}

	public record Actors(UUID portal, boolean reverse, List<Actor> values) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Actors> TYPE = FoldPackets.type("actors");

		public static final StreamCodec<RegistryFriendlyByteBuf, Actors> CODEC = StreamCodec.of((b, p) -> {
			b.writeUUID(p.portal);
			b.writeBoolean(p.reverse);
			b.writeVarInt(p.values.size());
			for (var a : p.values) {
				ClientboundAddEntityPacket.STREAM_CODEC.encode(b, a.spawn);
				ClientboundSetEntityDataPacket.STREAM_CODEC.encode(b, a.data);
				// A presence flag comes before the equipment so the reader knows whether to decode
				// it.
				b.writeBoolean(a.equipment.isPresent());
				a.equipment.ifPresent(e -> ClientboundSetEquipmentPacket.STREAM_CODEC.encode(b, e));
			}
		}, b -> {
			UUID id = b.readUUID();
			boolean reverse = b.readBoolean();
			int n = b.readVarInt();
			// Between 0 and 256 entities per payload are accepted.
			if (n < 0 || n > 256) throw new IllegalArgumentException("Too many remote entities");
			var values = new ArrayList<Actor>();
			for (int i = 0; i < n; i++) values.add(new Actor(ClientboundAddEntityPacket.STREAM_CODEC.decode(b), ClientboundSetEntityDataPacket.STREAM_CODEC.decode(b), b.readBoolean() ? Optional.of(ClientboundSetEquipmentPacket.STREAM_CODEC.decode(b)) : Optional.empty()));
			return new Actors(id, reverse, List.copyOf(values));
		});

		@Override public CustomPacketPayload.Type<Actors> type() {
			return TYPE;
		}
	}

	private FoldPackets() {}
}
