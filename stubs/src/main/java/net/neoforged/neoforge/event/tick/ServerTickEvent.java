// Stand-in for NeoForge's ServerTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
