// Stand-in for Palladium's PowerRendererManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.power;

public class PowerRendererManager {
    /** The id of its reload listener. */
    public static final net.minecraft.resources.Identifier ID = net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "power_renderers");
}
