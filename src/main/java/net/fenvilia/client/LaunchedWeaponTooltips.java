/*
 * Adds tooltip lines to an item tooltip event. A weapon whose ammunition family is not "bullet"
 * gets a line naming the loaded round's item with the magazine's round count and capacity. Grenade
 * ammunition gets a fuse-type line and a damage line.
 */
package net.fenvilia.client;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.weapon.WeaponService;

/** Tooltip lines for non-bullet launchers and grenade ammunition. */
final class LaunchedWeaponTooltips {
    static void append(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        var weapon = WeaponService.weapon(stack).orElse(null);
        var ammo = WeaponService.bullet(stack).orElse(null);
        if (weapon != null && !weapon.ammunitionFamily().equals("bullet")) {
            var magazine = WeaponService.magazine(stack);
            // If the magazine's bullet id is not in the registry, no loaded-ammunition line is
            // added.
            var loaded = FenviliaRegistries.BULLETS.byId(magazine.bullet()).orElse(null);
            if (loaded != null) {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(loaded.item()));
                event.getToolTip().add(Component.translatable(
                    "tooltip.fenvilia.loaded_ammunition",
                    item.getName(new ItemStack(item)), magazine.rounds(), weapon.magazine())
                    .withStyle(ChatFormatting.GRAY));
            }
        }
        if (WeaponService.grenade(ammo)) {
            event.getToolTip().add(Component.translatable(
                ammo.projectile().equals("timed_grenade") ? "tooltip.fenvilia.grenade_timed" : "tooltip.fenvilia.grenade_impact")
                .withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.grenade_damage",
                (int) ammo.explosionDamage()).withStyle(ChatFormatting.GRAY));
        }
    }

    private LaunchedWeaponTooltips() {}
}
