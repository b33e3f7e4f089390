// Stand-in for Minecraft's LightmapRenderStateExtractor: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
}
