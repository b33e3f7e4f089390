/*
 * Tracks, per subject UUID, which research traits were recorded and at what tick. `pending` later
 * reports the traits still inside the 200-tick window, and `consume` clears them. Expiry runs on
 * record and pending, and at most 16 subjects are held, the earliest-inserted being evicted first.
 */
package net.fenvilia.research;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GeneticExperiments {
	public static final int WINDOW_TICKS = 200;
	public static final int MAX_SUBJECTS = 16;
	private final Map<UUID, Map<String, Long>> subjects = new LinkedHashMap<>();

	public void record(UUID subject, String trait, long tick) {
		if (GeneticResearch.definition(trait) == null) return;
		expire(tick);
		if (!subjects.containsKey(subject) && subjects.size() >= MAX_SUBJECTS)
			subjects.remove(subjects.keySet().iterator().next());
		subjects.computeIfAbsent(subject, ignored -> new LinkedHashMap<>()).put(trait, tick);
	}

	public Set<String> pending(UUID subject, long tick) {
		expire(tick);
		return Set.copyOf(subjects.getOrDefault(subject, Map.of()).keySet());
	}

	public void consume(UUID subject, Set<String> traits) {
		var records = subjects.get(subject);
		if (records == null) return;
		records.keySet().removeAll(traits);
		if (records.isEmpty()) subjects.remove(subject);
	}

	public void expire(long tick) {
		subjects.values().forEach(records ->
			records.values().removeIf(time -> tick < time || tick - time > WINDOW_TICKS));
		subjects.values().removeIf(Map::isEmpty);
	}

	public int subjectCount() {
		return subjects.size();
	}

	public void discard(UUID subject) {
		subjects.remove(subject);
	}
}
