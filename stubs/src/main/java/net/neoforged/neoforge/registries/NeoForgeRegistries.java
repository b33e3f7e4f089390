// Stand-in for NeoForge's NeoForgeRegistries: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
