// Stand-in for Palladium's Beam: only the members Fenvilia uses.
package net.threetag.palladium.client.beam;

public class Beam {
}
