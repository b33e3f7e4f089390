// Stand-in for Palladium's DynamicTexture: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

public class DynamicTexture {
}
