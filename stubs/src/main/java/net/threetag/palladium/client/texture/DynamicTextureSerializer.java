// Stand-in for Palladium's DynamicTextureSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

public class DynamicTextureSerializer<T> {
}
