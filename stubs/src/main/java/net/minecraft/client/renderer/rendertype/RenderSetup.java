// Stand-in for Minecraft's RenderSetup: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
