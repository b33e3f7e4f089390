// Stand-in for Palladium's TextureSource: only the members Fenvilia uses.
package net.threetag.palladium.texture;

public class TextureSource {
}
