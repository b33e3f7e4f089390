// Stand-in for Minecraft's TextureAtlasSprite: only the members Fenvilia uses.
package net.minecraft.client.renderer.texture;

/** A region of a texture atlas; a model part drawn with one uses the region instead of the whole texture. */
public class TextureAtlasSprite {
}
