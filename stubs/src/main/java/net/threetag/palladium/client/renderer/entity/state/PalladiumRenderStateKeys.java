// Stand-in for Palladium's PalladiumRenderStateKeys: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.state;

public class PalladiumRenderStateKeys {
}
