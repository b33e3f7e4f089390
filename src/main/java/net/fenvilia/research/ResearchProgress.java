/*
 * Immutable per-player research state: unlocked serums, verified serums, a serum-to-game
 * assignment map and the cycle of games already handed out. Each operation returns a new instance,
 * or `this` when nothing changes, so callers can compare old and new with equals and store only
 * real changes. The compact constructor copies every collection into an unmodifiable one, so null
 * collections or null entries are rejected.
 */
package net.fenvilia.research;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

public record ResearchProgress(
        List<String> unlocked, List<String> verified, Map<String, String> games, List<String> cycle
) {
    public static final ResearchProgress EMPTY = new ResearchProgress(List.of(), List.of(), Map.of(), List.of());

    public ResearchProgress {
        unlocked = List.copyOf(unlocked);
        verified = List.copyOf(verified);
        games = Map.copyOf(games);
        cycle = List.copyOf(cycle);
    }

    public ResearchProgress unlock(String serum) {
        return unlocked.contains(serum) ? this
                : new ResearchProgress(append(unlocked, serum), verified, games, cycle);
    }

    public ResearchProgress verify(String serum) {
        return verified.contains(serum) ? this : new ResearchProgress(unlocked, append(verified, serum), games, cycle);
    }

    /**
     * The existing assignment is kept while its game is still in the pool; otherwise a game is
     * picked from those not yet in the cycle, and `random` must return an index below its
     * argument. Example with pool [a,b,c] and cycle [a,x]: x is dropped as outside the pool,
     * available is [b,c], and choosing b gives cycle [a,b]. The next pick must be c, giving
     * [a,b,c]. After that available is empty, so the whole pool is offered again and the cycle
     * restarts with only the new pick.
     */
    public ResearchProgress assignGame(String serum, List<String> pool, IntUnaryOperator random) {
        if (pool.isEmpty() || pool.stream().distinct().count() != pool.size()) {
            throw new IllegalArgumentException("Research games require a nonempty, distinct pool");
        }
        String existing = games.get(serum);
        if (existing != null && pool.contains(existing)) return this;
        List<String> previouslyUsed = cycle.stream().filter(pool::contains).toList();
        List<String> available = pool.stream().filter(game -> !previouslyUsed.contains(game)).toList();
        List<String> used = available.isEmpty() ? List.of() : previouslyUsed;
        if (available.isEmpty()) available = pool;
        String selected = available.get(random.applyAsInt(available.size()));
        LinkedHashMap<String, String> assignments = new LinkedHashMap<>(games);
        assignments.put(serum, selected);
        return new ResearchProgress(unlocked, verified, assignments, append(used, selected));
    }

    private static List<String> append(List<String> values, String value) {
        ArrayList<String> result = new ArrayList<>(values);
        result.add(value);
        return result;
    }
}
