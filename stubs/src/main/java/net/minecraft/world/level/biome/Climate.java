// Stand-in for Minecraft's Climate: only the members Fenvilia uses.
package net.minecraft.world.level.biome;

/** The climate noise that picks biomes. */
public final class Climate {
    private Climate() {
    }

    /** Samples the climate at a position. */
    public static final class Sampler {
    }
}
