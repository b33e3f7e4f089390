// Stand-in for Minecraft's ThrownEgg: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEgg extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
