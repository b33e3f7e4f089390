// Stand-in for Palladium's ColorValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

public class ColorValueHolder {
}
