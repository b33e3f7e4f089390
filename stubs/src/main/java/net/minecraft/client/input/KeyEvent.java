// Stand-in for Minecraft's KeyEvent: only the members Fenvilia uses.
package net.minecraft.client.input;

public class KeyEvent {
}
