// Stand-in for Palladium's ModeSwitchAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class ModeSwitchAbility {
    public static class Confirm {
    }
    public static class Mode {
    }
    public static class Selection {
    }
}
