// Stand-in for Minecraft's AbstractTexture: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
