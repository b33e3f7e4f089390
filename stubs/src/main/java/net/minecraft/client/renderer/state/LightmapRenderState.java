// Stand-in for Minecraft's LightmapRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state;

/** What the light map texture is made from this frame. */
public class LightmapRenderState {
    public boolean needsUpdate;
    public float blockFactor;
    public float skyFactor;
}
