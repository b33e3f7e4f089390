// Stand-in for Minecraft's LightCoordsUtil: only the members Fenvilia uses.
package net.minecraft.util;

/** Packs block and sky light (0-15 each) into one int: block in bits 4-7, sky in bits 20-23. */
public class LightCoordsUtil {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }

    /** The light raised to at least the emission on the block channel. */
    public static int lightCoordsWithEmission(int packed, int emission) {
        return pack(Math.max(block(packed), emission), sky(packed));
    }
}
