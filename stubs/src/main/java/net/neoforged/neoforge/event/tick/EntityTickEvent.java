// Stand-in for NeoForge's EntityTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
