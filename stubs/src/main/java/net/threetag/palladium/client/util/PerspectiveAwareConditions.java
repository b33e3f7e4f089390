// Stand-in for Palladium's PerspectiveAwareConditions: only the members Fenvilia uses.
package net.threetag.palladium.client.util;

public class PerspectiveAwareConditions {
    public static class Perspective {
    }
}
