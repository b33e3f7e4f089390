// Stand-in for Minecraft's DataComponentMap: only the members Fenvilia uses.
package net.minecraft.core.component;

public class DataComponentMap {
    private final java.util.Map<DataComponentType<?>, Object> values;

    DataComponentMap(java.util.Map<DataComponentType<?>, Object> values) {
        this.values = new java.util.LinkedHashMap<>(values);
    }

    /** The value stored for the component, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) this.values.get(type);
    }

    /** The component types that have a value. */
    public java.util.Set<DataComponentType<?>> keySet() {
        return java.util.Collections.unmodifiableSet(this.values.keySet());
    }

    public static class Builder {
        private final java.util.Map<DataComponentType<?>, Object> values = new java.util.LinkedHashMap<>();

        /** Sets (or with null removes) a component value. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) this.values.remove(type);
            else this.values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(this.values);
        }
    }
}
