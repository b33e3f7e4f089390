// Stand-in for Minecraft's Arrow: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
}
