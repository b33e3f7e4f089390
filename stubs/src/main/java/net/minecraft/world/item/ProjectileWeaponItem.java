// Stand-in for Minecraft's ProjectileWeaponItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends net.minecraft.world.item.Item {
}
