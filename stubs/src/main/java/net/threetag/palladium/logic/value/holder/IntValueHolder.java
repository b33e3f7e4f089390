// Stand-in for Palladium's IntValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

public class IntValueHolder {
}
