// Stand-in for Minecraft's ProjectileUtil: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
