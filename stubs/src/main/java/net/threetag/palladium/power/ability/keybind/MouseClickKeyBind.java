// Stand-in for Palladium's MouseClickKeyBind: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

public class MouseClickKeyBind {
    public static class ClickType {
    }
}
