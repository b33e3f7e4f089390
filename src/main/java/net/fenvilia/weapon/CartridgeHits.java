/*
 * Remembers, per server level and cartridge id, which targets a cartridge has already affected and
 * whether it has detonated, so that while an entry lives special() accepts each target once and
 * detonate() succeeds once. Entries are opened by begin() or lazily on first use. They are copied
 * out and merged back through Snapshot. The listeners from register() prune them when they expire,
 * when a level unloads or when the server stops.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Tracks which targets each cartridge has affected and whether it exploded. The bounded snapshot lets that state survive save/load. */
public final class CartridgeHits {
	/**
	 * Cap on entries per level; once it is reached no new entry is made, so special() and
	 * detonate() return false for new ids.
	 */
	private static final int LIMIT = 4096;
	public record Snapshot(List<String> special, boolean exploded) {
		public static final Snapshot EMPTY = new Snapshot(List.of(), false);
		public static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.listOf().optionalFieldOf("targets", List.of()).forGetter(Snapshot::special),
				Codec.BOOL.optionalFieldOf("exploded", false).forGetter(Snapshot::exploded)
		).apply(i, Snapshot::new));
		/**
		 * Rejects more than 1024 targets, so decoding an oversized list fails.
		 */
		public Snapshot { special = List.copyOf(special); if (special.size() > 1024) throw new IllegalArgumentException("Too many cartridge effect targets"); }
	}
	private static final class Entry { final long until; final Set<String> special = new HashSet<>(); boolean exploded; Entry(long until) { this.until = until; } }
	private static final Map<ServerLevel, Map<String, Entry>> WORLDS = new IdentityHashMap<>();

	private CartridgeHits() {}
	/**
	 * Expiry is now + min(1200, lifetime) + 20: at game time 1000 with lifetime 200 that is 1220.
	 * putIfAbsent keeps the first expiry when begin is repeated.
	 */
	public static void begin(ServerLevel level, String id, int lifetime) { var map = WORLDS.computeIfAbsent(level, k -> new HashMap<>()); if (map.size() < LIMIT) map.putIfAbsent(id, new Entry(level.getGameTime() + Math.min(1200, lifetime) + 20L)); }
	/**
	 * Unknown ids get a 200-tick entry; returns null when the level is already at LIMIT.
	 */
	private static Entry entry(ServerLevel level, String id) { var map = WORLDS.get(level); if (map != null && map.containsKey(id)) return map.get(id); begin(level, id, 200); return WORLDS.get(level).get(id); }
	/**
	 * Blank ids are untracked and always pass; Set.add returns false for a repeat target.
	 */
	public static boolean special(ServerLevel level, String id, UUID target) { if (id.isBlank()) return true; var e = entry(level, id); return e != null && e.special.size() < 1024 && e.special.add(target.toString()); }
	public static boolean detonate(ServerLevel level, String id) { if (id.isBlank()) return true; var e = entry(level, id); if (e == null || e.exploded) return false; e.exploded = true; return true; }
	/**
	 * Searches every level and copies the first entry found; with no entry the fallback comes
	 * back.
	 */
	public static Snapshot snapshot(String id, Snapshot fallback) { if (id.isBlank()) return fallback; for (var map : WORLDS.values()) { var e = map.get(id); if (e != null) return new Snapshot(List.copyOf(e.special), e.exploded); } return fallback; }
	public static void restore(ServerLevel level, String id, Snapshot snapshot) {
		if (id.isBlank() || snapshot.equals(Snapshot.EMPTY)) return;
		var e = entry(level, id); if (e == null) return;
		for (var target : snapshot.special()) if (e.special.size() < 1024) e.special.add(target);
		// OR-merge: a restore can set exploded but never clear it.
		e.exploded |= snapshot.exploded();
	}
	public static void register() {
		var bus = NeoForge.EVENT_BUS;
		// Strict less-than keeps an entry through the tick equal to until.
		bus.addListener((LevelTickEvent.Post event) -> { if (event.getLevel() instanceof ServerLevel level) { var map = WORLDS.get(level); if (map != null) { map.entrySet().removeIf(e -> e.getValue().until < level.getGameTime()); if (map.isEmpty()) WORLDS.remove(level); } } });
		bus.addListener((LevelEvent.Unload event) -> WORLDS.remove(event.getLevel()));
		bus.addListener((ServerStoppedEvent event) -> WORLDS.clear());
	}
}
