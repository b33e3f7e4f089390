// Stand-in for Minecraft's ParticleTypes: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class ParticleTypes {
}
