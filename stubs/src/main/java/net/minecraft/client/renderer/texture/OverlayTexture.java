// Stand-in for Minecraft's OverlayTexture: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
