// Stand-in for Minecraft's ItemInHandRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
