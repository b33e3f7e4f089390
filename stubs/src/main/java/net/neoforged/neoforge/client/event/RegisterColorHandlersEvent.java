// Stand-in for NeoForge's RegisterColorHandlersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Block {
    }
    public static class ItemTintSources {
    }
}
