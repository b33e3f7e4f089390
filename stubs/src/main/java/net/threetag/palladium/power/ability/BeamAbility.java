// Stand-in for Palladium's BeamAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class BeamAbility {
    public static class Serializer {
    }
}
