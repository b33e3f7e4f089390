/*
 * Holds per-id adaptation values as an immutable snapshot; expose and advance each return a new
 * state. Exposure raises a value toward MAX and zeroes its idle count, while advancing ages every
 * entry, drains value only past the grace period and drops entries that reach zero.
 */
package net.fenvilia.power.adaptation;

import java.util.LinkedHashMap;
import java.util.Map;

public record AdaptationState(Map<String, Entry> entries) {
	public static final double MAX = 1_000;
	public static final AdaptationState EMPTY = new AdaptationState(Map.of());

	public record Entry(double value, long idleTicks, boolean unlocked) {}

	public AdaptationState {
		entries = Map.copyOf(entries);
	}

	public double value(String id) {
		var entry = entries.get(id);
		return entry == null ? 0 : entry.value();
	}

	public boolean unlocked(String id) {
		var entry = entries.get(id);
		return entry != null && entry.unlocked();
	}

	public AdaptationState expose(String id, double gain) {
		if (!Double.isFinite(gain) || gain <= 0) return this;
		var old = entries.getOrDefault(id, new Entry(0, 0, false));
		var value = Math.min(MAX, old.value() + gain);
		// Snaps sums within floating-point noise of the cap to exactly MAX.
		if (value >= 999.9999999) value = MAX;
		var next = new LinkedHashMap<>(entries);
		next.put(id, new Entry(value, 0, value >= 500 || old.unlocked() && value >= 400));
		return new AdaptationState(next);
	}

	public AdaptationState advance(int ticks, int graceTicks, int decayTicks) {
		if (entries.isEmpty()) return this;
		var next = new LinkedHashMap<String, Entry>();
		entries.forEach((id, old) -> {
			var idle = Math.min(Long.MAX_VALUE - ticks, old.idleTicks()) + ticks;
			// Counts only post-grace ticks inside this step: grace 100, old idle 90 and 20 ticks
			// give 10, so with decayTicks 1000 the value falls by 10.
			var decaying = Math.max(0, idle - graceTicks) - Math.max(0, old.idleTicks() - graceTicks);
			var value = Math.max(0, old.value() - MAX * decaying / decayTicks);
			if (value > 0) next.put(id, new Entry(value, idle, old.unlocked() && value >= 400));
		});
		return new AdaptationState(next);
	}

	public static String damageKey(String namespaceAndPath) {
		// Without a colon, indexOf gives -1 and the whole string is kept.
		return "damage/" + namespaceAndPath.substring(namespaceAndPath.indexOf(':') + 1);
	}
}
