// Stand-in for Minecraft's AttributeSupplier: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    private final java.util.Map<net.minecraft.core.Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(java.util.Map<net.minecraft.core.Holder<Attribute>, Double> baseValues) {
        this.baseValues = baseValues;
    }

    public boolean hasAttribute(net.minecraft.core.Holder<Attribute> attribute) {
        return baseValues.containsKey(attribute);
    }

    /** The base value the entity type starts with; the attribute's default when not supplied. */
    public double getBaseValue(net.minecraft.core.Holder<Attribute> attribute) {
        // A missing attribute gives its default here; the game throws instead.
        return baseValues.getOrDefault(attribute, attribute.value().getDefaultValue());
    }

    /** Adds or replaces a base value, as the attribute modification event does. */
    void put(net.minecraft.core.Holder<Attribute> attribute, double value) {
        baseValues.put(attribute, value);
    }

    public static class Builder {
        private final java.util.Map<net.minecraft.core.Holder<Attribute>, Double> baseValues = new java.util.LinkedHashMap<>();

        public Builder add(net.minecraft.core.Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(net.minecraft.core.Holder<Attribute> attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(new java.util.LinkedHashMap<>(baseValues));
        }
    }
}
