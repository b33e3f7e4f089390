// Stand-in for NeoForge's LevelTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
