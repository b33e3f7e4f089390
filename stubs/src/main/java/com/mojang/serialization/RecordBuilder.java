// Replacement for DataFixerUpper's RecordBuilder: only the members Fenvilia uses.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the fields of a record being encoded, then merges them into a map. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    default <E> RecordBuilder<T> add(String key, E value, Codec<E> codec) { return add(key, codec.encodeStart(ops(), value)); }

    /** The plain builder: an ordered map and the first error met. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> values = new LinkedHashMap<>();
        private DataResult<?> error;

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        @Override public DynamicOps<T> ops() { return ops; }

        @Override public RecordBuilder<T> add(T key, T value) { values.put(key, value); return this; }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.result().ifPresent(v -> values.put(key, v));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            // Only the first error is kept, while the library's builder joins the messages of
            // every error it is given.
            if (result.isError() && error == null) error = result;
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix, values);
            if (error == null) return merged;
            String message = error.error().orElseThrow().message();
            return DataResult.error(() -> message, merged.result().orElse(null));
        }
    }
}
