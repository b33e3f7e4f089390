// Stand-in for Palladium's MultiJumpAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class MultiJumpAbility {
}
