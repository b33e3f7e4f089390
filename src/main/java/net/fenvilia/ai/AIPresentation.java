/*
 * Sends server-to-client "fenvilia:ai_presentation" events, each with an AI identity, text up to
 * 2048 characters, an implant flag, a warning flag and a severity. The server helpers send only
 * when AIImplant.available is true. The warning helpers also require that the identity on the
 * player's implant chip has the same id as the speaking AI. On the client, each decoded event goes
 * to the replaceable receiver through enqueueWork.
 */
package net.fenvilia.ai;

import java.util.Locale;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends AI messages and warnings to players whose implant is available. */
public final class AIPresentation {
	/**
	 * Severity runs from 0 for plain messages through 1 for caution to 2 for critical.
	 */
	public record Event(AIIdentity identity, String text, boolean implant, boolean warning,
			int severity) implements CustomPacketPayload {
		public static final Type<Event> TYPE = new Type<>(Identifier.parse("fenvilia:ai_presentation"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Event> CODEC = StreamCodec.of(
				(b, v) -> { ByteBufCodecs.fromCodec(AIIdentity.CODEC).encode(b, v.identity);
					b.writeUtf(v.text, 2048); b.writeBoolean(v.implant); b.writeBoolean(v.warning);
					b.writeVarInt(v.severity); },
				b -> new Event(ByteBufCodecs.fromCodec(AIIdentity.CODEC).decode(b),
						b.readUtf(2048), b.readBoolean(), b.readBoolean(), b.readVarInt()));

		/**
		 * Derives the severity from keywords in the text, with the warning flag off.
		 */
		public Event(AIIdentity identity, String text, boolean implant) {
			this(identity, text, implant, false, AIPresentation.severity(text));
		}

		public Event(AIIdentity identity, String text, boolean implant, boolean warning) {
			// A warning is raised to at least severity 1, so a warning saying "all fine" gets 1
			// while text containing "critical" still gets 2.
			this(identity, text, implant, warning, Math.max(warning ? 1 : 0, AIPresentation.severity(text)));
		}

		@Override public Type<Event> type() { return TYPE; }
	}

	/**
	 * These hooks default to no-ops and are meant to be replaced by client code.
	 */
	public static Consumer<Event> receiver = e -> {};
	public static Consumer<AITerminal> clientLoaded = t -> {};
	public static Consumer<AITerminal> clientRemoved = t -> {};

	/**
	 * Matching ignores case and checks the level 2 words first, so "critical warning" gives 2 and
	 * "Reserves low" gives 1.
	 */
	public static int severity(String text) {
		String t = text.toLowerCase(Locale.ROOT);
		return t.contains("critical") || t.contains("icing") || t.contains("shutdown")
				|| t.contains("system failure") ? 2
				: t.contains("warning") || t.contains("reserves low") || t.contains("integrity low")
						? 1 : 0;
	}

	/**
	 * Sends with severity fixed at 1, whatever the text says.
	 */
	public static void cautionWarning(ServerPlayer p, AIIdentity id, String text) {
		AIIdentity i = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
		if (!AIImplant.available(p) || i == null || !i.id().equals(id.id())) return;
		PacketDistributor.sendToPlayer(p, new Event(id, text, true, true, 1));
	}

	/**
	 * Uses the same checks as cautionWarning but sends with severity fixed at 2.
	 */
	public static void criticalWarning(ServerPlayer p, AIIdentity id, String text) {
		AIIdentity i = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
		if (!AIImplant.available(p) || i == null || !i.id().equals(id.id())) return;
		PacketDistributor.sendToPlayer(p, new Event(id, text, true, true, 2));
	}

	public static void signal(ServerPlayer p, AIIdentity id, String text) {
		signal(p, id, text, false);
	}

	/**
	 * Returns without sending unless the implant flag is set and the implant is available.
	 */
	public static void signal(ServerPlayer p, AIIdentity id, String text, boolean implant) {
		if (!implant || !AIImplant.available(p)) return;
		String prefix = id.name() + ": ";
		// Removes a single leading "<name>: " prefix, so for an AI named Unit the text "Unit:
		// ready" is sent as "ready"; the cut to 2048 characters keeps it within the codec's limit.
		if (text.startsWith(prefix)) text = text.substring(prefix.length());
		PacketDistributor.sendToPlayer(p,
				new Event(id, text.length() > 2048 ? text.substring(0, 2048) : text, implant));
	}

	/**
	 * Also requires the TACTICAL role on the chip's identity, and the severity comes from the text
	 * with a minimum of 1.
	 */
	public static void warning(ServerPlayer p, AIIdentity id, String text) {
		AIIdentity i = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
		if (!AIImplant.available(p) || i == null || !i.id().equals(id.id())
				|| !i.roles().contains(AIIdentity.Kind.TACTICAL)) return;
		PacketDistributor.sendToPlayer(p, new Event(id, text, true, true));
	}

	public static void register(IEventBus bus) {
		// enqueueWork runs the receiver on the client's main thread rather than the network
		// thread.
		bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("2")
				.playToClient(Event.TYPE, Event.CODEC,
						(v, c) -> c.enqueueWork(() -> receiver.accept(v))));
	}

	private AIPresentation() {}
}
