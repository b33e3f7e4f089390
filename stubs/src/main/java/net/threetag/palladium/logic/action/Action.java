// Stand-in for Palladium's Action: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

public class Action {
}
