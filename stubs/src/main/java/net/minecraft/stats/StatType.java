// Stand-in for Minecraft's StatType (a kind of statistic, e.g. blocks mined): only the members Fenvilia uses.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic, counted per value (per block, per custom id, ...). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    StatType(String name) {
        this.name = name;
    }

    /** The statistic of this type for the value. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override
    public String toString() {
        return name;
    }
}
