// Stand-in for NeoForge's PlayerTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
