// Stand-in for Palladium's KeyBindTypeSerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

public class KeyBindTypeSerializer<T> {
}
