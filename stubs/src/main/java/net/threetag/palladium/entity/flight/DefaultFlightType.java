// Stand-in for Palladium's DefaultFlightType: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

public class DefaultFlightType {
    public static class Controller {
    }
}
