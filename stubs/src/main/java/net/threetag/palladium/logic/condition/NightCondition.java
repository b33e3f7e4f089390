// Stand-in for Palladium's NightCondition: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public class NightCondition {
}
