// Stand-in for Minecraft's GuiGraphicsExtractor: only the members Fenvilia uses.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
