// Stand-in for Palladium's GrappleHookRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity;

public class GrappleHookRenderer {
}
