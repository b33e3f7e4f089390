// Stand-in for Palladium's TextureTransformerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture.transformer;

public class TextureTransformerSerializer<T> {
}
