// Stand-in for NeoForge's VanillaGuiLayers: only the members Fenvilia uses.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
