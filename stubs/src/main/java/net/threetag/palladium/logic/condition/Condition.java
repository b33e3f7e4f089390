// Stand-in for Palladium's Condition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public interface Condition {
}
