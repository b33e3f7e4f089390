// Stand-in for Minecraft's Checkbox: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class Checkbox extends net.minecraft.client.gui.components.AbstractWidget {
}
