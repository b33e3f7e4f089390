// Stand-in for Palladium's PowerRendererManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.power;

public class PowerRendererManager {
}
