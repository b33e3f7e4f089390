// Stand-in for Minecraft's Property: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed, ordered list of values. */
public class Property<T> {
    /** How {@code value} is written in saved data: an enum's serialized or lower-case name, else its text. */
    public String getName(T value) {
        if (value instanceof net.minecraft.util.StringRepresentable named) return named.getSerializedName();
        if (value instanceof Enum<?> constant) return constant.name().toLowerCase(java.util.Locale.ROOT);
        return String.valueOf(value);
    }

    /** The value written as {@code name}, or empty when the property has none such. */
    public java.util.Optional<T> getValue(String name) {
        return values.stream().filter(value -> getName(value).equals(name)).findFirst();
    }
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    /** Every value the property can take, in order. */
    public List<T> getPossibleValues() {
        return values;
    }

    /**
     * Compared by identity here; Minecraft counts same name and value type as equal.
     */
    @Override
    public String toString() {
        return name;
    }
}
