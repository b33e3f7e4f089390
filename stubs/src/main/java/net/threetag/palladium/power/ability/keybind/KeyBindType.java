// Stand-in for Palladium's KeyBindType: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

public class KeyBindType {
}
