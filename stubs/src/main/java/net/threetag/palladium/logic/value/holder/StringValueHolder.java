// Stand-in for Palladium's StringValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

public class StringValueHolder {
}
