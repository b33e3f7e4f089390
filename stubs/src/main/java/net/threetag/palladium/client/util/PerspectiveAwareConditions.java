// Stand-in for Palladium's PerspectiveAwareConditions: only the members Fenvilia uses.
package net.threetag.palladium.client.util;

public class PerspectiveAwareConditions {
    /** Which view a layer is being drawn for. */
    public enum Perspective {
        FIRST_PERSON, THIRD_PERSON
    }
}
