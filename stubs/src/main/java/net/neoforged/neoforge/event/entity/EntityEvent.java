// Stand-in for NeoForge's EntityEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityEvent {
    public static class Size {
    }
}
