/*
 * Recomputes an attribute's value with one modifier id left out, combining the remaining modifiers
 * by the three vanilla operations.
 */
package net.fenvilia.power;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Computes an attribute's value as if one modifier were absent. */
public final class AttributeValues {
    private AttributeValues() {}

    public static double without(AttributeInstance attribute, Identifier excluded) {
        double added = 0.0D, baseMultiplier = 0.0D, totalMultiplier = 1.0D;
        for (AttributeModifier modifier : attribute.getModifiers()) {
            if (modifier.id().equals(excluded)) continue;
            switch (modifier.operation()) {
                case ADD_VALUE -> added += modifier.amount();
                case ADD_MULTIPLIED_BASE -> baseMultiplier += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> totalMultiplier *= 1.0D + modifier.amount();
            }
        }
        // Example: base 1 with ADD_VALUE 1, ADD_MULTIPLIED_BASE 0.5 and ADD_MULTIPLIED_TOTAL 0.2
        // gives (1 + 1) * (1 + 0.5) * 1.2 = 3.6.
        return (attribute.getBaseValue() + added) * (1.0D + baseMultiplier) * totalMultiplier;
    }
}
