// Stand-in for Minecraft's AbstractArrow: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

/**
 * This stub has no members, unlike Minecraft's AbstractArrow, which has flight and pickup logic.
 */
public class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
}
