// Stand-in for Palladium's ModelUtil: only the members Fenvilia uses.
package net.threetag.palladium.client.util;

public class ModelUtil {
    public static class WorldAnchor {
    }
}
