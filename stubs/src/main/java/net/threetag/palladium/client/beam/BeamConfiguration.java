// Stand-in for Palladium's BeamConfiguration: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

import java.util.List;

/** The beams drawn together for one effect. */
public record BeamConfiguration(List<Beam> beams) {
}
