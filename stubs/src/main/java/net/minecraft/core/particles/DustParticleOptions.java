// Stand-in for Minecraft's DustParticleOptions: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
