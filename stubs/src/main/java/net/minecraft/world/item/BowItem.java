// Stand-in for Minecraft's BowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
}
