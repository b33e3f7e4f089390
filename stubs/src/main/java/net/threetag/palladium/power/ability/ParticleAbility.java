// Stand-in for Palladium's ParticleAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class ParticleAbility {
}
