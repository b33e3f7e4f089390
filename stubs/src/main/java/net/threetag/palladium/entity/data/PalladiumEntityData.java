// Stand-in for Palladium's PalladiumEntityData: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

public class PalladiumEntityData {
}
