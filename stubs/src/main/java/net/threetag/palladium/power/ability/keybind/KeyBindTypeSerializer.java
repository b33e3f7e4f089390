// Stand-in for Palladium's KeyBindTypeSerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.keybind;

import net.threetag.palladium.documentation.Documented;

/** Reads and documents one kind of KeyBindType. */
public abstract class KeyBindTypeSerializer<T extends KeyBindType> implements Documented<KeyBindType, T> {
}
