// Stand-in for Palladium's ProjectileAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class ProjectileAbility {
}
