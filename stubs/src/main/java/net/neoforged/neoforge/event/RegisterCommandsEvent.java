// Stand-in for NeoForge's RegisterCommandsEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
