// Stand-in for Minecraft's ItemAttributeModifiers (the attribute modifiers an item gives while worn or held): only the members Fenvilia uses.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Attribute modifiers an item applies, each in one equipment slot. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    /**
     * The attribute's value from {@code base} with this item's modifiers of that attribute in
     * {@code slot}: added values, then base multipliers, then total multipliers.
     */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        // Entries here name one exact slot; Minecraft's name a slot group, such as any hand, which
        // can match several slots.
        for (Entry entry : modifiers) if (entry.slot() == slot && entry.attribute().equals(attribute)
                && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) value += entry.modifier().amount();
        double result = value;
        for (Entry entry : modifiers) if (entry.slot() == slot && entry.attribute().equals(attribute)
                && entry.modifier().operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * entry.modifier().amount();
        for (Entry entry : modifiers) if (entry.slot() == slot && entry.attribute().equals(attribute)
                && entry.modifier().operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + entry.modifier().amount();
        return result;
    }

    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    /** One modifier of an attribute, applied while the item is in {@code slot}. */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {
    }
}
