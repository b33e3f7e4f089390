/*
 * Before Projectile.shoot applies spread, arrows fired from a bow or crossbow get their inaccuracy
 * multiplied by the shooter's ARROW_INACCURACY attribute. Other projectiles, ownerless arrows,
 * shooters without the attribute and any other weapon keep the value they came in with.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.weapon.WeaponComponents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Projectile.class)
abstract class ArrowAccuracyMixin {

    /**
     * ordinal = 1 picks the second float argument of shoot, the inaccuracy, rather than the first
     * float, the velocity.
     */
    @ModifyVariable(method = "shoot", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float fenvilia$arrowInaccuracy(float inaccuracy) {
        Projectile shot = (Projectile) (Object) this;
        if (shot instanceof AbstractArrow arrow
                && shot.getOwner() instanceof LivingEntity user
                && user.getAttribute(WeaponComponents.ARROW_INACCURACY) != null) {
            ItemStack weapon = arrow.getWeaponItem();
            // Example: an incoming inaccuracy of 1.0 with an attribute value of 0.5 returns 0.5,
            // halving the spread.
            if (weapon != null && (weapon.getItem() instanceof BowItem || weapon.getItem() instanceof CrossbowItem))
                return inaccuracy * (float) user.getAttributeValue(WeaponComponents.ARROW_INACCURACY);
        }
        return inaccuracy;
    }
}
