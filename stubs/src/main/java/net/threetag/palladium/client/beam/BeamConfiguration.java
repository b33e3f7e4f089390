// Stand-in for Palladium's BeamConfiguration: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

public class BeamConfiguration {
}
