// Stand-in for Minecraft's CrossbowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class CrossbowItem extends net.minecraft.world.item.ProjectileWeaponItem {
}
