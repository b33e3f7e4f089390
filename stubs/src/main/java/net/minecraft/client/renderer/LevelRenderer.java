// Stand-in for Minecraft's LevelRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
