// Stand-in for Palladium's TextComponentValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

public class TextComponentValueHolder {
}
