// Replacement for DataFixerUpper's DynamicOps: only the members Fenvilia uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes the values of one data format (JSON, NBT). */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** Adds the entries to a map value (or to the empty value). */
    DataResult<T> mergeToMap(T map, Map<T, T> values);

    /** Converts a value of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    /** Converts a map or list value entry by entry into another format. */
    default <U> U convertContainer(DynamicOps<U> outOps, T input) {
        DataResult<MapLike<T>> map = getMap(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.getOrThrow().entries()
                    .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        return outOps.createList(getStream(input).getOrThrow().map(v -> convertTo(outOps, v)));
    }
}
