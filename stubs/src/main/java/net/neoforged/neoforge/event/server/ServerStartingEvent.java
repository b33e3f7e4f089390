// Stand-in for NeoForge's ServerStartingEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
