// Stand-in for Minecraft's Lightmap: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.LightmapRenderState;

/** The light map texture; the stand-in keeps the last state drawn. */
public class Lightmap {
    private LightmapRenderState last;

    public void render(LightmapRenderState state) {
        // Only stores the state; Minecraft's draws it into the light texture.
        last = state;
        state.needsUpdate = false;
    }
}
