// Stand-in for Palladium's TrueCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public class TrueCondition {
}
