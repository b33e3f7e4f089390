/*
 * Keeps up to twelve arrows lodged in a player as a saved, synced attachment of body-part-relative
 * entries. add() places a hit with anchor() and evicts the oldest entry when full. arm() and
 * remove() act on entries by charge UUID, and a server tick listener prunes expired ones. Every
 * change stores a new list via setData.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Body-local remains of special arrows. Each entry stores where the shaft sat on a body part, never an exact world point. */
public final class EmbeddedArrows {
	public static final int LIMIT = 12;

	/**
	 * part is a band index chosen by anchor(), u/v/w are fractions within it, expires is a game
	 * time, and detonateAt stays 0 until arm() sets it.
	 */
	public record Entry(
			ArrowProfile.Visual visual, int part, float u, float v, float w, float yaw, float pitch,
			long expires, Optional<UUID> charge, long detonateAt
	) {
		public Entry(ArrowProfile.Visual visual, int part, float u, float v, float w, float yaw, float pitch, long expires) {
			this(visual, part, u, v, w, yaw, pitch, expires, Optional.empty(), 0);
		}
		/**
		 * Decoding rejects out-of-range values; anchor() output stays inside them.
		 */
		public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				ArrowProfile.Visual.CODEC.fieldOf("visual").forGetter(Entry::visual),
				Codec.intRange(0, 5).fieldOf("part").forGetter(Entry::part),
				Codec.floatRange(0, 1).fieldOf("u").forGetter(Entry::u),
				Codec.floatRange(0, 1).fieldOf("v").forGetter(Entry::v),
				Codec.floatRange(0, 1).fieldOf("w").forGetter(Entry::w),
				Codec.floatRange(-360, 360).fieldOf("yaw").forGetter(Entry::yaw),
				Codec.floatRange(-90, 90).fieldOf("pitch").forGetter(Entry::pitch),
				Codec.LONG.fieldOf("expires").forGetter(Entry::expires),
				UUIDUtil.CODEC.optionalFieldOf("charge").forGetter(Entry::charge),
				Codec.LONG.optionalFieldOf("detonate_at", 0L).forGetter(Entry::detonateAt)
		).apply(i, Entry::new));
	}

	private static final Codec<List<Entry>> CODEC = Entry.CODEC.sizeLimitedListOf(LIMIT);
	private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<Entry>>> DATA = TYPES.register(
			"embedded_arrows", () -> AttachmentType.builder(() -> List.<Entry>of())
					.serialize(CODEC.fieldOf("arrows"))
					.sync(ByteBufCodecs.fromCodec(CODEC))
					.build());

	private EmbeddedArrows() {}
	public static void register(IEventBus bus) {
		TYPES.register(bus);
		NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
			var player = event.getEntity();
			// Server only, and only on every 20th player tick.
			if (!player.level().isClientSide() && player.hasData(DATA) && player.tickCount % 20 == 0) {
				var entries = player.getData(DATA);
				if (entries.isEmpty()) return;
				// A dead player loses every entry; an entry expiring at 500 is dropped at game
				// time 500.
				var live = entries.stream().filter(e -> e.expires > player.level().getGameTime() && player.isAlive()).toList();
				if (live.size() != entries.size()) player.setData(DATA, live);
			}
		});
	}
	public static List<Entry> get(Player player) { return player.hasData(DATA) ? player.getData(DATA) : List.of(); }
	public static void arm(Player player, UUID charge, long at) {
		player.setData(DATA, get(player).stream().map(e -> e.charge.filter(charge::equals).isPresent()
				? new Entry(e.visual, e.part, e.u, e.v, e.w, e.yaw, e.pitch, e.expires, e.charge, at) : e).toList());
	}
	public static void remove(Player player, UUID charge) {
		var entries = get(player);
		var next = entries.stream().filter(e -> e.charge.filter(charge::equals).isEmpty()).toList();
		if (next.size() != entries.size()) player.setData(DATA, next);
	}
	public static void add(Player player, SpecialArrow arrow, Vec3 hit) {
		long now = player.level().getGameTime();
		var list = new ArrayList<>(get(player).stream().filter(e -> e.expires > now).toList());
		// Expired entries go first; if twelve still remain, the oldest goes so the codec limit
		// holds.
		if (list.size() >= LIMIT) list.removeFirst();
		list.add(anchor(player, arrow, hit, now + arrow.profile().embeddedTicks()));
		player.setData(DATA, List.copyOf(list));
	}

	/** Converts a world hit and arrow direction into a body-part-relative entry. */
	static Entry anchor(Player player, SpecialArrow arrow, Vec3 hit, long expires) {
		double yawRadians = Math.toRadians(player.yBodyRot);
		double cos = Math.cos(yawRadians), sin = Math.sin(yawRadians);
		Vec3 rel = hit.subtract(player.position()), dir = arrow.getDeltaMovement().normalize();
		// Rotates the hit offset into the body frame by yBodyRot (at yaw 0, x = rel.x and z =
		// −rel.z); the arrow direction gets the same rotation.
		double x = rel.x * cos + rel.z * sin, z = rel.x * sin - rel.z * cos;
		double dx = dir.x * cos + dir.z * sin, dz = dir.x * sin - dir.z * cos;
		double height = Math.max(0.1, player.getBbHeight());
		double tall = rel.y / height;
		// Above 0.80 of height is band 0, and below 0.45 is 4 or 5 by the sign of x. Otherwise it
		// is 2 or 3 when |x| > 0.23, else 1. For example, height 1.8, rel.y 1.0 and x 0.3 give
		// tall ≈ 0.56, so band 3.
		int part = tall > 0.80 ? 0 : tall < 0.45 ? x > 0 ? 5 : 4 : Math.abs(x) > 0.23 ? x > 0 ? 3 : 2 : 1;
		float u = (float) Math.clamp(0.5 + x * 1.5, 0.1, 0.9);
		// v runs down from the band top: the top 0.5 blocks for band 0, 0.45·height for bands 4–5,
		// and 0.8·height over 0.4·height otherwise. The example above gives (1.44 − 1.0)/0.72 ≈
		// 0.61.
		float v = (float) Math.clamp(part == 0 ? (height - rel.y) / 0.5 :
				part >= 4 ? (height * 0.45 - rel.y) / (height * 0.45) : (height * 0.8 - rel.y) / (height * 0.4), 0.1, 0.9);
		float w = dz >= 0 ? 0 : 1;
		// A mostly sideways arrow sits on a side face: u becomes 0 or 1 and w takes its depth from
		// z, so z = 0.1 gives 0.7.
		if (Math.abs(dx) > Math.abs(dz)) { u = dx >= 0 ? 0 : 1; w = (float) Math.clamp(0.5 + z * 2.0, 0.1, 0.9); }
		float yaw = (float) Math.toDegrees(Math.atan2(dx, dz)) - 90f;
		// Negated y gives a descending arrow positive pitch, kept within ±90 by the non-negative
		// second argument.
		float pitch = (float) Math.toDegrees(Math.atan2(-dir.y, Math.hypot(dx, dz)));
		// Only remote payloads keep the arrow's UUID, so only those entries answer to arm() and
		// remove().
		return new Entry(arrow.profile().visual(), part, u, v, w, yaw, pitch, expires,
				arrow.payload().remote() ? Optional.of(arrow.getUUID()) : Optional.empty(), 0);
	}
}
