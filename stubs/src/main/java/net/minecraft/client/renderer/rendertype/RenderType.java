// Stand-in for Minecraft's RenderType: only the members Fenvilia uses.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
