// Stand-in for Palladium's GrappleHook: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class GrappleHook {
}
