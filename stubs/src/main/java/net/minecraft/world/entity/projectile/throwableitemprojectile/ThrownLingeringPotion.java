// Stand-in for Minecraft's ThrownLingeringPotion: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownLingeringPotion extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
