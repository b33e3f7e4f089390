// Stand-in for Minecraft's DynamicTexture: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
}
