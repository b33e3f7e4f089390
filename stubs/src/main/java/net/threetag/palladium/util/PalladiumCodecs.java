// Stand-in for Palladium's PalladiumCodecs: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class PalladiumCodecs {
}
