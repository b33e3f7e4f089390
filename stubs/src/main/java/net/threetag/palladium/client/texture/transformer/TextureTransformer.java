// Stand-in for Palladium's TextureTransformer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture.transformer;

public class TextureTransformer {
}
