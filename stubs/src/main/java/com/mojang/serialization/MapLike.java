// Replacement for DataFixerUpper's MapLike: only the members Fenvilia uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

/** Read access to a map in some format. */
public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    /** A map view over Java map entries, keyed by the format's own values. */
    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override public T get(T key) { return map.get(key); }
            @Override public T get(String key) { return map.get(ops.createString(key)); }
            @Override public Stream<Pair<T, T>> entries() { return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
            @Override public String toString() { return "MapLike[" + map + "]"; }
        };
    }
}
