// Stand-in for Palladium's EnablingHandlerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of EnablingHandler. */
public abstract class EnablingHandlerSerializer<T extends EnablingHandler> implements Documented<EnablingHandler, T> {
}
