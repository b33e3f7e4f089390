// Stand-in for Blaze3D's Window: only the members Fenvilia uses.
package com.mojang.blaze3d.platform;

/** The game window's size and GUI scale. */
public class Window {
    private final int width;
    private final int height;
    /**
     * Fixed at 2 here; the game sets it from options.
     */
    private int guiScale = 2;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
