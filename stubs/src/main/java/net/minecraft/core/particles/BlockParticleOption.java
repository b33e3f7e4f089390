// Stand-in for Minecraft's BlockParticleOption: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
