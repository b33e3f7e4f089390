// Stand-in for NeoForge's InputEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class MouseScrollingEvent {
    }
}
