// Stand-in for Minecraft's OverlayTexture: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates for "no hurt flash, no white flash": u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;
}
