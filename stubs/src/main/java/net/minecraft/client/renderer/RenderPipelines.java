// Stand-in for Minecraft's RenderPipelines: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class RenderPipelines {
}
