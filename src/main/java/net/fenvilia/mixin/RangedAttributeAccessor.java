/*
 * Gives a setter for RangedAttribute's final maxValue field. @Mutable lifts the final modifier so
 * an existing attribute's upper bound can be replaced at runtime.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedAttribute.class)
public interface RangedAttributeAccessor {
    @Mutable
    @Accessor("maxValue")
    void fenvilia$setMaxValue(double v);
}
