// Stand-in for Minecraft's GameRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class GameRenderer {
}
