// Stand-in for Palladium's FlyingCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public class FlyingCondition {
}
