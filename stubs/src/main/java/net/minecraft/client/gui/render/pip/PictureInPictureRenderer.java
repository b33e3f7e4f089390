// Stand-in for Minecraft's PictureInPictureRenderer: only the members Fenvilia uses.
package net.minecraft.client.gui.render.pip;

public class PictureInPictureRenderer<T> {
}
