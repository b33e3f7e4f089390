// Stand-in for Minecraft's Tooltip: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class Tooltip {
}
