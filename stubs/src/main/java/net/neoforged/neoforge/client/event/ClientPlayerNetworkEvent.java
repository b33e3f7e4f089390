// Stand-in for NeoForge's ClientPlayerNetworkEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
