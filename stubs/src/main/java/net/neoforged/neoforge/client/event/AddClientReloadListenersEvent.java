// Stand-in for NeoForge's AddClientReloadListenersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class AddClientReloadListenersEvent {
}
