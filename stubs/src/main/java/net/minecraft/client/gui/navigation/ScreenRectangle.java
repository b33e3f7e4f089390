// Stand-in for Minecraft's ScreenRectangle: only the members Fenvilia uses.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
