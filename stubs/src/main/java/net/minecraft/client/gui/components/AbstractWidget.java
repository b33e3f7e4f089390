// Stand-in for Minecraft's AbstractWidget: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
