// Stand-in for Palladium's ValueSerializer: only the members Fenvilia uses.
package net.threetag.palladium.logic.value;

import net.threetag.palladium.documentation.Documented;
import net.threetag.palladium.documentation.SettingType;

/** Reads and documents one kind of Value. */
public abstract class ValueSerializer<T extends Value> implements Documented<Value, T> {
    /** The kind of value this serializer's values give. */
    public abstract SettingType getReturnType();
}
