// Stand-in for Palladium's KeyBindEnablingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

public class KeyBindEnablingHandler {
    public enum Behaviour {
        ;
    }
}
