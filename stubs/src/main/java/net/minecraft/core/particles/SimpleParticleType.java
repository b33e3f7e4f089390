// Stand-in for Minecraft's SimpleParticleType: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
