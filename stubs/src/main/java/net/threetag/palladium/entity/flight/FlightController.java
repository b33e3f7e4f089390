// Stand-in for Palladium's FlightController: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

public class FlightController<T> {
}
