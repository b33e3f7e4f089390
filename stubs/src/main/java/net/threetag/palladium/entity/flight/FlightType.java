// Stand-in for Palladium's FlightType: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

public class FlightType {
}
