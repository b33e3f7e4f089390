// Stand-in for NeoForge's ModConfigSpec: only the members Fenvilia uses.
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** A config file's values by path; values start at their defaults and clamp to their ranges. */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private int saves;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Map.copyOf(values);
    }

    /** Writes the values to the config file; the stand-in only counts the saves. */
    public void save() {
        saves++;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.put(path, value);
            return value;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(defaultValue, min, max);
            values.put(path, value);
            return value;
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            DoubleValue value = new DoubleValue(defaultValue, min, max);
            values.put(path, value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    /** One config value. */
    public static class ConfigValue<T> {
        protected T value;

        ConfigValue(T value) {
            this.value = value;
        }

        /**
         * Get and set work here before any config file loads, while NeoForge throws until the
         * config is loaded.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean value) {
            super(value);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int value, int min, int max) {
            super(value);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Integer value) {
            // Clamps, so 150 in a range of 0 to 100 stores 100, while NeoForge's set stores the
            // value as given and checks ranges when the file loads.
            super.set(Math.clamp(value, min, max));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double value, double min, double max) {
            super(value);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Double value) {
            super.set(Math.clamp(value, min, max));
        }
    }
}
