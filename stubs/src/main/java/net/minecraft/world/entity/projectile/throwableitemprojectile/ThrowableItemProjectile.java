// Stand-in for Minecraft's ThrowableItemProjectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {
}
