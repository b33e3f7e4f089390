// Stand-in for Palladium's ValueSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

public class ValueSerializer<T> {
}
