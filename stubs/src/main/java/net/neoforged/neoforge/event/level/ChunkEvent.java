// Stand-in for NeoForge's ChunkEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
