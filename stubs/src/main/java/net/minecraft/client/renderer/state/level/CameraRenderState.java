// Stand-in for Minecraft's CameraRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
