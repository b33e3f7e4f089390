/*
 * Defines the client-to-server "fenvilia:ai_create" payload, which carries the fields of a new AI
 * draft, and the server handling that passes it to the player's open DevelopmentMenu. register
 * adds the payload under protocol version "1", and only packets sent by a ServerPlayer reach
 * handle. handle acts only when the packet's menu id equals the container id of the menu the
 * player has open.
 */
package net.fenvilia.ai;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class AINetwork {
	public record Create(int menu, String name, Set<AIIdentity.Kind> roles, int color,
			AIIdentity.Appearance appearance, String skinName, String skinTexture, boolean slim,
			AIIdentity.Personality personality, String skinImage) implements CustomPacketPayload {
		public static final Type<Create> TYPE = new Type<>(Identifier.parse("fenvilia:ai_create"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Create> CODEC = StreamCodec.of(
				(b, v) -> { b.writeVarInt(v.menu); b.writeUtf(v.name, 32);
					// Roles are sent as a bit mask of 1 << ordinal, so roles with ordinals 0 and 2
					// become 5; the string lengths written here match those read back.
					b.writeVarInt(v.roles.stream().mapToInt(k -> 1 << k.ordinal()).reduce(0, (a, c) -> a | c));
					b.writeInt(v.color);
					b.writeEnum(v.appearance); b.writeUtf(v.skinName, 16);
					b.writeUtf(v.skinTexture, 256); b.writeBoolean(v.slim);
					b.writeEnum(v.personality); b.writeUtf(v.skinImage, 32768); },
				b -> new Create(b.readVarInt(), b.readUtf(32),
						decodeRoles(b.readVarInt()), b.readInt(),
						b.readEnum(AIIdentity.Appearance.class), b.readUtf(16),
						b.readUtf(256), b.readBoolean(),
						b.readEnum(AIIdentity.Personality.class), b.readUtf(32768)));
		/**
		 * Builds a payload with an empty skin image.
		 */
		public Create(int menu, String name, Set<AIIdentity.Kind> roles, int color,
				AIIdentity.Appearance appearance, String skinName, String texture, boolean slim,
				AIIdentity.Personality personality) {
			this(menu, name, roles, color, appearance, skinName, texture, slim, personality, "");
		}
		/**
		 * Expands a single kind into a role set through AIIdentity.selection.
		 */
		public Create(int menu, String name, AIIdentity.Kind kind, int color,
				AIIdentity.Appearance appearance, String skinName, String texture, boolean slim,
				AIIdentity.Personality personality) {
			this(menu, name, AIIdentity.selection(kind), color, appearance, skinName, texture, slim,
					personality);
		}
		@Override public Type<Create> type() { return TYPE; }
	}

	private static Set<AIIdentity.Kind> decodeRoles(int bits) {
		// Rejects a mask of 0 and anything above 15, so at least one role is set and only the
		// first four ordinals can be encoded; 16, for example, throws during decoding.
		if (bits < 1 || bits > 15)
			throw new IllegalArgumentException("Invalid AI functions");
		var result = EnumSet.noneOf(AIIdentity.Kind.class);
		for (var k : AIIdentity.Kind.values())
			if ((bits & (1 << k.ordinal())) != 0) result.add(k);
		return result;
	}

	public static void handle(ServerPlayer p, Create v) {
		// The container id check drops packets aimed at a menu the player no longer has open, and
		// an IllegalArgumentException from building or applying the draft discards the request
		// without a reply.
		if (p.containerMenu instanceof DevelopmentMenu menu && menu.containerId == v.menu)
			try { menu.create(p, new AIIdentity.Draft(v.name, v.roles, v.color, v.appearance,
					v.skinName, v.skinTexture, v.slim, v.personality, v.skinImage)); }
			catch (IllegalArgumentException ignored) {}
	}

	public static void register(IEventBus bus) {
		bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1").playToServer(
				Create.TYPE, Create.CODEC, (value, context) -> {
					if (context.player() instanceof ServerPlayer p) handle(p, value);
				}));
	}

	private AINetwork() {}
}
