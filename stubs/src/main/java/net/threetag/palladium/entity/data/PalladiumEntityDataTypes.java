// Stand-in for Palladium's PalladiumEntityDataTypes: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

public class PalladiumEntityDataTypes {
}
