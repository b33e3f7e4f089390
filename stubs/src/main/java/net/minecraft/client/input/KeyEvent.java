// Stand-in for Minecraft's KeyEvent: only the members Fenvilia uses.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
