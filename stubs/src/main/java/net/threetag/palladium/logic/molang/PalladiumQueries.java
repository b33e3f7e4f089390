// Stand-in for Palladium's PalladiumQueries: only the members Fenvilia uses.
package net.threetag.palladium.logic.molang;

public class PalladiumQueries {
}
