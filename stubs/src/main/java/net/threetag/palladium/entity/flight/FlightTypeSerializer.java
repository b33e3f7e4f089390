// Stand-in for Palladium's FlightTypeSerializer: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

public class FlightTypeSerializer<T> {
}
