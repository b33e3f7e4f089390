// Stand-in for Palladium's AbilityProperties: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilityProperties {
}
