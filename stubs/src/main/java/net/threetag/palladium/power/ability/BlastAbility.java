// Stand-in for Palladium's BlastAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class BlastAbility {
    public static class ActiveBlast {
    }
    public static class Serializer {
    }
}
