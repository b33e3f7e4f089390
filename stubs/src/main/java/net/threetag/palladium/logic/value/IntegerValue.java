// Stand-in for Palladium's IntegerValue: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

public class IntegerValue {
}
