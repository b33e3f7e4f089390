// Stand-in for NeoForge's RegisterClientCommandsEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
