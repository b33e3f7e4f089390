// Stand-in for Palladium's LaserRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer;

public class LaserRenderer {
    public static class BlendingMode {
    }
    public static class Colors {
    }
    public static class LaserPart {
    }
}
