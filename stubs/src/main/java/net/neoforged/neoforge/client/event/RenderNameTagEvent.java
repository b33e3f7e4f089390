// Stand-in for NeoForge's RenderNameTagEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
    public static class CanRender {
    }
}
