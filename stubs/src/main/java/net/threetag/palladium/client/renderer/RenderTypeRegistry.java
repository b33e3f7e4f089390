// Stand-in for Palladium's RenderTypeRegistry: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer;

public class RenderTypeRegistry {
}
