// Stand-in for Palladium's GrappleHookRenderState: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.state;

public class GrappleHookRenderState {
}
