// Stand-in for Palladium's type-dispatched codecs: a "type" field names the serializer, the rest is its codec.
package net.threetag.palladium.registry;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** Builds codecs that read a "type" id, look the serializer up in a registry and decode the rest of the map with it. */
public final class SerializerDispatch {
    private SerializerDispatch() {
    }

    /** A codec dispatching on the "type" field through {@code registry}. */
    @SuppressWarnings("unchecked")
    public static <A, S> Codec<A> codec(Registry<S> registry, Function<? super A, ? extends S> typeOf,
                                        Function<? super S, ? extends MapCodec<? extends A>> codecOf) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get("type");
                    if (typeValue == null) return DataResult.error(() -> "Missing type in " + input);
                    return ops.getStringValue(typeValue).flatMap(type -> {
                        Identifier id = Identifier.tryParse(type);
                        S serializer = id == null ? null : registry.getValue(id);
                        if (serializer == null) return DataResult.error(() -> "Unknown type " + type + " in " + registry.key());
                        MapCodec<? extends A> codec = codecOf.apply(serializer);
                        return codec.decode(ops, map).map(value -> Pair.of((A) value, input));
                    });
                });
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                S serializer = typeOf.apply(input);
                Identifier id = registry.getKey(serializer);
                if (id == null) return DataResult.error(() -> "Unregistered serializer " + serializer + " in " + registry.key());
                MapCodec<A> codec = (MapCodec<A>) codecOf.apply(serializer);
                return codec.encode(input, ops, ops.mapBuilder().add("type", ops.createString(id.toString()))).build(prefix);
            }
        };
    }
}
