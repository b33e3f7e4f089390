// Stand-in for Palladium's AbilityStateManager: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class AbilityStateManager {
}
