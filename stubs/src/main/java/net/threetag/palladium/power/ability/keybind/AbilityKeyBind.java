// Stand-in for Palladium's AbilityKeyBind: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

public class AbilityKeyBind {
}
