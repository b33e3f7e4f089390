// Stand-in for Minecraft's AttributeInstance: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final net.minecraft.core.Holder<Attribute> attribute;
    private final java.util.function.Consumer<AttributeInstance> onDirty;
    private final java.util.Map<net.minecraft.resources.Identifier, AttributeModifier> modifiers = new java.util.LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(net.minecraft.core.Holder<Attribute> attribute, java.util.function.Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public net.minecraft.core.Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        if (baseValue == this.baseValue) return;
        this.baseValue = baseValue;
        onDirty.accept(this);
    }

    public java.util.Set<AttributeModifier> getModifiers() {
        return java.util.Set.copyOf(modifiers.values());
    }

    public AttributeModifier getModifier(net.minecraft.resources.Identifier id) {
        return modifiers.get(id);
    }

    public boolean hasModifier(net.minecraft.resources.Identifier id) {
        return modifiers.containsKey(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }

    /**
     * Unlike Minecraft, which also keeps such a modifier as permanent so it is saved with the
     * entity, this stub adds it exactly as a transient one.
     */
    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
    }

    public boolean removeModifier(net.minecraft.resources.Identifier id) {
        boolean removed = modifiers.remove(id) != null;
        if (removed) onDirty.accept(this);
        return removed;
    }

    public void removeModifiers() {
        modifiers.clear();
        onDirty.accept(this);
    }

    /** Base plus added values, scaled by the summed base multipliers, then by each total multiplier; clamped by the attribute. */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) value += modifier.amount();
        double result = value;
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * modifier.amount();
        for (AttributeModifier modifier : modifiers.values())
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + modifier.amount();
        return attribute.value().sanitizeValue(result);
    }
}
