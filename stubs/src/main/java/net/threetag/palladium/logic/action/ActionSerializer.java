// Stand-in for Palladium's ActionSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of Action. */
public abstract class ActionSerializer<T extends Action> implements Documented<Action, T> {
}
