// Stand-in for Palladium's EnablingHandlerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

public class EnablingHandlerSerializer<T> {
}
