// Stand-in for Palladium's ConfiguredTexture: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

public class ConfiguredTexture {
}
