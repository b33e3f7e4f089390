// Stand-in for Palladium's AbilityInstance: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilityInstance<T> {
}
