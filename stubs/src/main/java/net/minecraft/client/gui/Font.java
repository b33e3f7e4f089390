// Stand-in for Minecraft's Font: only the members Fenvilia uses.
package net.minecraft.client.gui;

public class Font {
}
