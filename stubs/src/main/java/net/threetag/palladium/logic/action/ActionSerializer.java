// Stand-in for Palladium's ActionSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

public class ActionSerializer<T> {
}
