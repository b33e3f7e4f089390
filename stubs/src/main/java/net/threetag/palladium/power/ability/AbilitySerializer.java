// Stand-in for Palladium's AbilitySerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of Ability. */
public abstract class AbilitySerializer<T extends Ability> implements Documented<Ability, T> {
}
