// Stand-in for Minecraft's ThrownSplashPotion: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownSplashPotion extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
