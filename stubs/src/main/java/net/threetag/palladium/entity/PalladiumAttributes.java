// Stand-in for Palladium's PalladiumAttributes: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PalladiumAttributes {
}
