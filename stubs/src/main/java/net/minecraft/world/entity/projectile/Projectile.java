// Stand-in for Minecraft's Projectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
}
