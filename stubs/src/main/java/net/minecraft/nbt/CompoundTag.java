// Stand-in for Minecraft's CompoundTag: only the members Fenvilia uses.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** An NBT map from names to values. */
public class CompoundTag implements Tag {
    /** A copy of the int array under {@code key}, or empty when there is none. */
    public Optional<int[]> getIntArray(String key) {
        // Returns a copy, unlike the game, whose getIntArray hands back the tag's own array.
        return values.get(key) instanceof ValueTag v && v.value() instanceof int[] array ? Optional.of(array.clone()) : Optional.empty();
    }

    /** Reads any map value as a compound tag (through NbtOps) and writes it back the same way. */
    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<CompoundTag, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(compound, input))
                    : com.mojang.serialization.DataResult.error(() -> "Not a compound tag: " + input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(CompoundTag input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return com.mojang.serialization.DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
    };
    /**
     * Keeps insertion order, unlike the game, whose compound tags use a HashMap, so key order in
     * keySet and toString can differ.
     */
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return values.put(key, value); }
    public void putString(String key, String value) { values.put(key, new ValueTag(value)); }
    public void putInt(String key, int value) { values.put(key, new ValueTag(value)); }
    public void putLong(String key, long value) { values.put(key, new ValueTag(value)); }
    public void putFloat(String key, float value) { values.put(key, new FloatTag(value)); }
    public void putDouble(String key, double value) { values.put(key, new ValueTag(value)); }
    public void putBoolean(String key, boolean value) { values.put(key, new ValueTag((byte) (value ? 1 : 0))); }
    /**
     * Stores a copy of the array, unlike the game, which wraps the caller's array.
     */
    public void putIntArray(String key, int[] value) { values.put(key, new ValueTag(value.clone())); }

    public Tag get(String key) { return values.get(key); }
    public boolean contains(String key) { return values.containsKey(key); }
    public Set<String> keySet() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public int size() { return values.size(); }
    public void remove(String key) { values.remove(key); }

    private Optional<Number> number(String key) {
        Tag tag = values.get(key);
        if (tag instanceof FloatTag f) return Optional.of(f.value());
        return tag instanceof ValueTag v && v.value() instanceof Number n ? Optional.of(n) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof ValueTag v && v.value() instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Prints in Map form such as {a=1}, unlike the game, which prints SNBT such as {a:1}.
        return values.toString();
    }
}
