// Stand-in for NeoForge's LevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Unload {
    }
}
