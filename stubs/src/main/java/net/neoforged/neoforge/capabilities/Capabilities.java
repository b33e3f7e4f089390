// Stand-in for NeoForge's Capabilities: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class Energy {
    }
    public static class Fluid {
    }
    public static class Item {
    }
}
