// Stand-in for Palladium's LeapAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

public class LeapAction {
}
