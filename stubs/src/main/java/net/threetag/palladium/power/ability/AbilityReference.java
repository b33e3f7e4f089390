// Stand-in for Palladium's AbilityReference: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilityReference {
}
