/*
 * Sends a gun's particle effect from the server. The owner, when a player, gets one custom Effect
 * payload. Every other player in the level gets plain particle packets, but only if the id names a
 * simple particle type. Effect is the payload record, and its codec writes and reads two vectors,
 * the particle id and the count in one fixed order.
 */
package net.fenvilia.weapon;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GunEffects {
	/**
	 * Starts as a consumer that ignores every Effect; it is public and non-final, so it can be
	 * reassigned.
	 */
	public static Consumer<Effect> receiver = effect -> {};
	/**
	 * Writes x, y, z as three doubles; read must consume them in the same order.
	 */
	private static void write(RegistryFriendlyByteBuf buffer, Vec3 value) { buffer.writeDouble(value.x); buffer.writeDouble(value.y); buffer.writeDouble(value.z); }
	private static Vec3 read(RegistryFriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }

	private GunEffects() {}

	public static void send(LivingEntity owner, Vec3 point, Vec3 velocity, String particle, int count) {
		// Calls made on a client level return here with nothing sent.
		if (!(owner.level() instanceof ServerLevel level)) return;
		var effect = new Effect(point, velocity, particle, count);
		if (owner instanceof ServerPlayer player) PacketDistributor.sendToPlayer(player, effect);
		// An unknown id, or one that is not a SimpleParticleType, skips the broadcast, so only the
		// owner's payload goes out, if any.
		if ((ParticleType<?>) BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(particle)) instanceof SimpleParticleType type) {
			for (var viewer : level.players()) {
				// The owner is skipped; when the owner is not a player, every player in the level
				// receives the particles.
				if (viewer == owner) continue;
				for (int i = 0; i < count; i++) {
					// Sent once per particle with a packet count of 0, so the vanilla client takes
					// the velocity triple as the particle's motion times speed 1 rather than as a
					// random spread.
					level.sendParticles(viewer, type, true, false, point.x, point.y, point.z, 0, velocity.x, velocity.y, velocity.z, 1);
				}
			}
		}
	}

	public record Effect(Vec3 point, Vec3 velocity, String particle, int count) implements CustomPacketPayload {
		public static final Type<Effect> TYPE = new Type<>(Identifier.parse("fenvilia:gun_effect"));
		/**
		 * Decoding reads in the order encoding writes; Java evaluates constructor arguments left
		 * to right, so point is read before velocity, and the particle id is capped at 128
		 * characters both ways.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of(
			(buffer, value) -> { GunEffects.write(buffer, value.point); GunEffects.write(buffer, value.velocity); buffer.writeUtf(value.particle, 128); buffer.writeVarInt(value.count); },
			buffer -> new Effect(GunEffects.read(buffer), GunEffects.read(buffer), buffer.readUtf(128), buffer.readVarInt()));
		public Type<Effect> type() { return TYPE; }
	}
}
