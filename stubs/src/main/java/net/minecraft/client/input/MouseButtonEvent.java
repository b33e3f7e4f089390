// Stand-in for Minecraft's MouseButtonEvent: only the members Fenvilia uses.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
