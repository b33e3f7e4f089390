// Stand-in for NeoForge's ServerStoppedEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
