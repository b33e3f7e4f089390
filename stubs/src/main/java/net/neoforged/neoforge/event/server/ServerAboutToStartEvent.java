// Stand-in for NeoForge's ServerAboutToStartEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
