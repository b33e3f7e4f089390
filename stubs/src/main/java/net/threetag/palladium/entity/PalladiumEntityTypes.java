// Stand-in for Palladium's PalladiumEntityTypes: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PalladiumEntityTypes {
}
