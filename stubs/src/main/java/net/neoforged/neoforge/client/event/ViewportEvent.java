// Stand-in for NeoForge's ViewportEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeFov {
    }
}
