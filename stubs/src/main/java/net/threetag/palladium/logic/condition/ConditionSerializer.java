// Stand-in for Palladium's ConditionSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of Condition. */
public abstract class ConditionSerializer<T extends Condition> implements Documented<Condition, T> {
}
