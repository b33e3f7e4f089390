// Stand-in for Palladium's RunCommandAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

public class RunCommandAction {
}
