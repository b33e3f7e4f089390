// Stand-in for Palladium's PalladiumEntityDataType: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

public class PalladiumEntityDataType<T> {
}
