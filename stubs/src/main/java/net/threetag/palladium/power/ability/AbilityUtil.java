// Stand-in for Palladium's AbilityUtil: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilityUtil {
}
