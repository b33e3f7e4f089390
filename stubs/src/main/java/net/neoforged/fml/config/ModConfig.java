// Stand-in for NeoForge's ModConfig: only the members Fenvilia uses.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
