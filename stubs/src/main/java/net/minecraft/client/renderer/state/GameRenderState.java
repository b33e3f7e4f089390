// Stand-in for Minecraft's GameRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state;

/** What the frame is drawn from. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final LightmapRenderState lightmapRenderState = new LightmapRenderState();
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
}
