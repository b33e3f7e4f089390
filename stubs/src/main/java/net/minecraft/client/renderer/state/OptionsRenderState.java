// Stand-in for Minecraft's OptionsRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state;

/** The options a frame is drawn with. */
public class OptionsRenderState {
    public boolean bobView = true;
    public float glintStrength = 0.75F;
}
