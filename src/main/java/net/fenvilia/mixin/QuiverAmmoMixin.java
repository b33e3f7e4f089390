/*
 * Wraps useAmmo to tell the worn quiver how much of its ammo a shot used. When the ammo being
 * drawn matches what the quiver serves, by item and components, a copy and the count are taken
 * before the original call, and the drop in count is passed to Quiver.consumed afterward.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.fenvilia.weapon.Quiver;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ProjectileWeaponItem.class)
abstract class QuiverAmmoMixin {
    @WrapMethod(method = "useAmmo")
    private static ItemStack fenvilia$quiver(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean infinite,
                                             Operation<ItemStack> original) {
        ItemStack quiver = Quiver.worn(shooter);
        ItemStack serves = quiver.isEmpty() ? ItemStack.EMPTY : Quiver.ammo(quiver);
        boolean mine = !serves.isEmpty() && ItemStack.isSameItemSameComponents(serves, ammo);
        // The copy keeps the stack as it was, because the original call may shrink the ammo stack
        // in place.
        ItemStack before = mine ? ammo.copy() : ItemStack.EMPTY;
        int count = ammo.getCount();
        ItemStack remaining = original.call(weapon, ammo, shooter, infinite);
        // For example, 16 arrows left at 15 report 1 consumed; a shot that leaves the count
        // unchanged reports 0.
        if (mine) Quiver.consumed(shooter, before, count - ammo.getCount());
        return remaining;
    }
}
