// Stand-in for Minecraft's ThrownEnderpearl: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
