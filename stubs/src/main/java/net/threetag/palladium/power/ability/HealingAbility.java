// Stand-in for Palladium's HealingAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class HealingAbility {
    public static class Serializer {
    }
}
