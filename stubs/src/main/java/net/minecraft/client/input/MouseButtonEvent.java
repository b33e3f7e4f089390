// Stand-in for Minecraft's MouseButtonEvent: only the members Fenvilia uses.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
}
