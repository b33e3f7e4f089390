// Stand-in for NeoForge's DamageContainer: only the members Fenvilia uses.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {
    }
}
