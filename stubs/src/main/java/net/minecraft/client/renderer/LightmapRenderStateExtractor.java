// Stand-in for Minecraft's LightmapRenderStateExtractor: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the light map state for a frame. */
public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, float partialTick) {
        state.needsUpdate = true;
        // Fixed full factors; Minecraft's computes them from the level each frame.
        state.blockFactor = 1F;
        state.skyFactor = 1F;
    }
}
