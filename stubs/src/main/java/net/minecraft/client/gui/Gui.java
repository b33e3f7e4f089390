// Stand-in for Minecraft's Gui: only the members Fenvilia uses.
package net.minecraft.client.gui;

public class Gui {
    /** Height taken by the left-hand HUD bars this frame (NeoForge). */
    public int leftHeight = 39;
}
