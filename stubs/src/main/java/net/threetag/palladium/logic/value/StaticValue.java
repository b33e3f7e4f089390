// Stand-in for Palladium's StaticValue: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

public class StaticValue {
}
