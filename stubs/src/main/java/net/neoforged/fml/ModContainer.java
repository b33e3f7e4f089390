// Stand-in for NeoForge's ModContainer: only the members Fenvilia uses.
package net.neoforged.fml;

public class ModContainer {
}
