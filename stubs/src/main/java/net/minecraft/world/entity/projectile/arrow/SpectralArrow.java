// Stand-in for Minecraft's SpectralArrow: only the members Fenvilia uses.
package net.minecraft.world.entity.projectile.arrow;

public class SpectralArrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
}
