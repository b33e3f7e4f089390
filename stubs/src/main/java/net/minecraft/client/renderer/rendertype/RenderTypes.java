// Stand-in for Minecraft's RenderTypes: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
