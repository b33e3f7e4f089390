// Stand-in for Palladium's Value: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

public class Value {
}
