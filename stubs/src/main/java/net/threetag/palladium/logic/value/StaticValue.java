// Stand-in for Palladium's StaticValue: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;

/** A value that is the same in every context. */
public class StaticValue extends Value {
    private static final Serializer SERIALIZER = new Serializer();

    private final Object value;

    public StaticValue(Object value) {
        this.value = value;
    }

    @Override
    public Object get(DataContext context) {
        return value;
    }

    @Override
    public ValueSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads a static value from its "value" field, kept as text. */
    public static final class Serializer extends ValueSerializer<StaticValue> {
        @Override
        public MapCodec<StaticValue> codec() {
            return Codec.STRING.fieldOf("value").xmap(StaticValue::new, v -> String.valueOf(v.value));
        }

        @Override
        public SettingType getReturnType() {
            return TYPE_ANY;
        }
    }
}
