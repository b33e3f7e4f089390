// Stand-in for Palladium's AbilitySerializer: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilitySerializer<T> {
}
