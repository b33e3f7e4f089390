// Stand-in for Minecraft's PictureInPictureRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
}
