// Stand-in for NeoForge's GuiLayer: only the members Fenvilia uses.
package net.neoforged.neoforge.client.gui;

public interface GuiLayer {
}
