// Stand-in for Minecraft's ThrowableProjectile: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile extends net.minecraft.world.entity.projectile.Projectile {
}
