// Stand-in for NeoForge's ServerStoppingEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
