// Stand-in for Palladium's Ability: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class Ability {
}
