// Stand-in for Minecraft's RenderBuffers: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class RenderBuffers {
}
