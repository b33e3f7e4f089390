// Stand-in for Palladium's ClientTextureSources: only the members Fenvilia uses.
package net.threetag.palladium.client.texture;

public class ClientTextureSources {
}
