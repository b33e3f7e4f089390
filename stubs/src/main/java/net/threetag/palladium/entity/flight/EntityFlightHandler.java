// Stand-in for Palladium's EntityFlightHandler: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

public class EntityFlightHandler {
}
