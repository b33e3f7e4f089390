// Stand-in for Minecraft's AbstractSliderButton: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

public class AbstractSliderButton extends net.minecraft.client.gui.components.AbstractWidget {
}
