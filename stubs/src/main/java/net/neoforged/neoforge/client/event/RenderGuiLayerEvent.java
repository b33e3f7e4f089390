// Stand-in for NeoForge's RenderGuiLayerEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
    public static class Pre {
    }
}
