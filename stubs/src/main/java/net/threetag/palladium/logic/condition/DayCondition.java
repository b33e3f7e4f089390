// Stand-in for Palladium's DayCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public class DayCondition {
}
