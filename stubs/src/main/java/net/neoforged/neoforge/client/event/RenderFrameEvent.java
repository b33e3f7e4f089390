// Stand-in for NeoForge's RenderFrameEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Pre {
    }
}
