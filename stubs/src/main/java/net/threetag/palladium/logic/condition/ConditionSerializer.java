// Stand-in for Palladium's ConditionSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.condition;

public class ConditionSerializer<T> {
}
