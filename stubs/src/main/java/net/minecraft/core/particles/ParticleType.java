// Stand-in for Minecraft's ParticleType: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class ParticleType<T> {
}
