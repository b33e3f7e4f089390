// Stand-in for NeoForge's RegisterGuiLayersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
