// Stand-in for Minecraft's EnumProperty: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

/** A property over (some of) the constants of an enum. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type, values);
    }

    /** A property over every constant of {@code type}. */
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    /** A property over the given constants only. */
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }
}
