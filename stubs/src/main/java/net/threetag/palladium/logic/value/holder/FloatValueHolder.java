// Stand-in for Palladium's FloatValueHolder: only the members Fenvilia uses.
package net.threetag.palladium.logic.value.holder;

public class FloatValueHolder {
}
