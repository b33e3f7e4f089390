// Stand-in for Minecraft's NbtOps: only the members Fenvilia uses.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** The codec ops of NBT data. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final Tag EMPTY = new Tag() {
        @Override public Tag copy() { return this; }
        @Override public String toString() { return "END"; }
    };

    protected NbtOps() {
    }

    @Override public Tag empty() { return EMPTY; }
    @Override public Tag createNumeric(Number value) { return value instanceof Float f ? new FloatTag(f) : new ValueTag(value); }
    @Override public Tag createBoolean(boolean value) { return new ValueTag((byte) (value ? 1 : 0)); }
    @Override public Tag createString(String value) { return new ValueTag(value); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag map = new CompoundTag();
        // Unlike the game, which rejects keys that are not strings, a number key here becomes its
        // text, and any other kind of key throws ClassCastException.
        entries.forEach(p -> map.put(((ValueTag) p.getFirst()).value().toString(), p.getSecond()));
        return map;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof FloatTag f) return DataResult.success(f.value());
        if (input instanceof ValueTag v && v.value() instanceof Number n) return DataResult.success(n);
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof ValueTag v && v.value() instanceof String s) return DataResult.success(s);
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Unlike the game, which also streams the elements of number array tags, an int array here
        // gives an error.
        if (input instanceof ListTag list) return DataResult.success(list.stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<Tag, Tag> map = new LinkedHashMap<>();
        compound.keySet().forEach(k -> map.put(new ValueTag(k), compound.get(k)));
        return DataResult.success(MapLike.forMap(map, this));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EMPTY) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            if (!(e.getKey() instanceof ValueTag key) || !(key.value() instanceof String name)) {
                return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            }
            out.put(name, e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input == EMPTY) return outOps.empty();
        if (input instanceof FloatTag f) return outOps.createFloat(f.value());
        if (input instanceof ValueTag v) {
            if (v.value() instanceof String s) return outOps.createString(s);
            if (v.value() instanceof Number n) return outOps.createNumeric(n);
            // An int array becomes a list of ints even when converting to NBT, where the game
            // keeps an int array.
            return outOps.createList(java.util.Arrays.stream((int[]) v.value()).mapToObj(outOps::createInt));
        }
        return convertContainer(outOps, input);
    }

    @Override
    public String toString() { return "NBT"; }
}
