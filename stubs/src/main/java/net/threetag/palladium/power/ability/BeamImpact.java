// Stand-in for Palladium's BeamImpact: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class BeamImpact {
}
