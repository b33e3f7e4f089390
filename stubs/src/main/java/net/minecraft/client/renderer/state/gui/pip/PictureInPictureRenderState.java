// Stand-in for Minecraft's PictureInPictureRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Something drawn into its own texture and shown in a GUI rectangle. */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();

    /** The rectangle from the corners, clipped to the scissor area when there is one. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea != null ? bounds.intersection(scissorArea) : bounds;
    }
}
