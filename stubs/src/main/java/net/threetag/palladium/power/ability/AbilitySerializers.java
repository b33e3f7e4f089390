// Stand-in for Palladium's AbilitySerializers: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilitySerializers {
}
