// Stand-in for Minecraft's ThrownExperienceBottle: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownExperienceBottle extends net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile {
}
