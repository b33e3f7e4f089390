// Stand-in for NeoForge's BlockEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class EntityPlaceEvent {
    }
}
