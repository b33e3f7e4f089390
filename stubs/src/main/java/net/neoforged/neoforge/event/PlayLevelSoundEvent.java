// Stand-in for NeoForge's PlayLevelSoundEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
    public static class AtEntity {
    }
    public static class AtPosition {
    }
}
