// Stand-in for NeoForge's ServerChatEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
