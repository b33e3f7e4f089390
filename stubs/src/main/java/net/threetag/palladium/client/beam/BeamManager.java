// Stand-in for Palladium's BeamManager: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

public class BeamManager {
}
