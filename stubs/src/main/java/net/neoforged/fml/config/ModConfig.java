// Stand-in for NeoForge's ModConfig: only the members Fenvilia uses.
package net.neoforged.fml.config;

public class ModConfig {
    /** Where a config file lives and when it loads. */
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
