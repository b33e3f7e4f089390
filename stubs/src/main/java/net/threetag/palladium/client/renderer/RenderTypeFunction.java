// Stand-in for Palladium's RenderTypeFunction: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer;

public class RenderTypeFunction {
}
