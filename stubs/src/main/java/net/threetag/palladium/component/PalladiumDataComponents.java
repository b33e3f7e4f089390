// Stand-in for Palladium's PalladiumDataComponents: only the members Fenvilia uses.
package net.threetag.palladium.component;

public class PalladiumDataComponents {
    public static class Abilities {
    }
    public static class Items {
    }
}
