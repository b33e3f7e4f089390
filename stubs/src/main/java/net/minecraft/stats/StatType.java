// Stand-in for Minecraft's StatType (a kind of statistic, e.g. blocks mined): only the members Fenvilia uses.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic, counted per value (per block, per custom id, ...). */
public class StatType<T> {
    private final String name;
    private final java.util.function.Function<T, net.minecraft.resources.Identifier> keys;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    StatType(String name, java.util.function.Function<T, net.minecraft.resources.Identifier> keys) {
        this.name = name;
        this.keys = keys;
    }

    /** The id of a value this type counts. */
    net.minecraft.resources.Identifier key(T value) {
        return keys.apply(value);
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
