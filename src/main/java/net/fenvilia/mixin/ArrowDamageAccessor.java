/*
 * Exposes AbstractArrow's baseDamage field so other code can read an arrow's base damage.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface ArrowDamageAccessor {
    @Accessor("baseDamage")
    double fenvilia$baseDamage();
}
