// Stand-in for NeoForge's AddServerReloadListenersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class AddServerReloadListenersEvent {
}
