/*
 * Defines a client-to-server payload that carries a hand mouse command, an optional block hit, an
 * entity id, a point and a bow flag, and registers the server handler for it. The handler acts
 * only when the sender is a ServerPlayer. It routes each command to kinetic strike, gun input,
 * mining, use, or, for anything else, ExtraHands.mouseInput.
 */
package net.fenvilia.power.hand;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;

/** Client-to-server hand mouse payload and its server handler. */
public final class HandNetwork {
	public record Mouse(int command, BlockHitResult block, int entityId, Vec3 point, boolean bow) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Mouse> TYPE = new CustomPacketPayload.Type<>(Identifier.parse("fenvilia:hand_mouse"));
		/**
		 * The fields are written in this order: command byte, bow flag, block-present flag,
		 * optional block hit, entity id varint, then the point's x, y and z; the reader must
		 * consume them in the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Mouse> CODEC = StreamCodec.of((buf, m) -> {
			buf.writeByte(m.command); buf.writeBoolean(m.bow);
			buf.writeBoolean(m.block != null);
			if (m.block != null) buf.writeBlockHitResult(m.block);
			buf.writeVarInt(m.entityId);
			buf.writeDouble(m.point.x); buf.writeDouble(m.point.y); buf.writeDouble(m.point.z);
		}, buf -> {
			int command = buf.readByte();
			boolean bow = buf.readBoolean();
			BlockHitResult block = buf.readBoolean() ? buf.readBlockHitResult() : null;
			int entity = buf.readVarInt();
			return new Mouse(command, block, entity, new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), bow);
		});

		/**
		 * A bare command with no target: no block, entity id -1, point at the origin, not a bow.
		 */
		public Mouse(int command) { this(command, null, -1, Vec3.ZERO, false); }

		/**
		 * The block is kept only for a BLOCK-type hit, so a missed block hit becomes null; the
		 * entity id is -1 unless an entity was hit, and a null hit sends Vec3.ZERO.
		 */
		public static Mouse use(HitResult hit, boolean bow) {
			return new Mouse(HandNetwork.USE,
					hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null,
					hit instanceof EntityHitResult e ? e.getEntity().getId() : -1,
					hit == null ? Vec3.ZERO : hit.getLocation(), bow);
		}
		@Override public CustomPacketPayload.Type<Mouse> type() { return TYPE; }
	}

	public static void register(IEventBus bus) {
		bus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1").playToServer(Mouse.TYPE, Mouse.CODEC,
				(Mouse p, IPayloadContext ctx) -> {
			Player player = ctx.player();
			if (player instanceof ServerPlayer sp) {
				// Checks run in order, so a MINE command (6) with a null block fails its test, is
				// not USE, and falls through to ExtraHands.mouseInput.
				if (p.command() == KINETIC_STRIKE) KineticStrikeAbility.request(sp);
				else if (p.command() >= GUN_DOWN && p.command() <= GUN_MODE) HandWeapons.input(sp, p.command());
				else if (p.command() == MINE && p.block() != null) HandMining.request(sp, p.block().getBlockPos());
				else if (p.command() == USE) HandUseSystem.attempt(sp, p);
				else ExtraHands.mouseInput(sp, p.command());
			}
		}));
	}

	/**
	 * Commands 1 and 2 have no name here; like ATTACK, RELEASE and CANCEL, they reach
	 * ExtraHands.mouseInput.
	 */
	public static final int ATTACK = 0, RELEASE = 3, CANCEL = 4, USE = 5, MINE = 6;
	/** Gun input commands, forwarded to {@link HandWeapons}. */
	public static final int GUN_DOWN = 7, GUN_UP = 8, GUN_RELOAD = 9, GUN_MODE = 10;
	/** Forwarded to {@link KineticStrikeAbility}. */
	public static final int KINETIC_STRIKE = 11;
}
