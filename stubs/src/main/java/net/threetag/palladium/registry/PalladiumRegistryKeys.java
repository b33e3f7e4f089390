// Stand-in for Palladium's PalladiumRegistryKeys: only the members Fenvilia uses.
package net.threetag.palladium.registry;

public class PalladiumRegistryKeys {
}
