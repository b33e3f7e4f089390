// Stand-in for Palladium's PalladiumRegistries: only the members Fenvilia uses.
package net.threetag.palladium.registry;

public class PalladiumRegistries {
}
