// Stand-in for Minecraft's Snowball: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
