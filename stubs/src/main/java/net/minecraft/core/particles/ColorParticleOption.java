// Stand-in for Minecraft's ColorParticleOption: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class ColorParticleOption {
}
