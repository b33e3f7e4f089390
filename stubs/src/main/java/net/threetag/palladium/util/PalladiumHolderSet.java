// Stand-in for Palladium's PalladiumHolderSet: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class PalladiumHolderSet {
}
