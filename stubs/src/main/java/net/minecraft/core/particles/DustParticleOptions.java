// Stand-in for Minecraft's DustParticleOptions: only the members Fenvilia uses.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /** The dust particle type; its options carry the color and scale. */
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);

    private final int color;
    private final float scale;

    /** Dust of an RGB {@code color} and a size {@code scale}. */
    public DustParticleOptions(int color, float scale) {
        this.color = color;
        // The scale is kept as given; the game clamps it to 0.01–4.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }
}
