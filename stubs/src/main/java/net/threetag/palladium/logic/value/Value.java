// Stand-in for Palladium's Value: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

import com.mojang.serialization.Codec;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;

public abstract class Value {
    /** One value by its "type". */
    public static final Codec<Value> CODEC = SerializerDispatch.codec(PalladiumRegistries.VALUE_SERIALIZER,
            Value::getSerializer, ValueSerializer::codec);

    /** A plain number (read as a {@link StaticValue}) or any value by its "type". */
    public static final Codec<Value> NUMBER_CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Value, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            var number = ops.getNumberValue(input);
            if (number.isSuccess())
                return number.map(n -> com.mojang.datafixers.util.Pair.of((Value) new StaticValue(n), ops.empty()));
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(Value input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            if (input instanceof StaticValue && input.get(null) instanceof Number number)
                return com.mojang.serialization.DataResult.success(ops.createDouble(number.doubleValue()));
            return CODEC.encode(input, ops, prefix);
        }
    };

    /** The value in the context (a number, string, boolean, ...). */
    public abstract Object get(DataContext context);

    /** The value in the context as text. */
    public String getAsString(DataContext context) {
        return String.valueOf(get(context));
    }

    public abstract ValueSerializer<?> getSerializer();
}
