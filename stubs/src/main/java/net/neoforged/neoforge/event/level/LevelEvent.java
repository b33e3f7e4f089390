// Stand-in for NeoForge's LevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    private final net.minecraft.world.level.Level level;

    public LevelEvent(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    /** A level is being unloaded. */
    public static class Unload extends LevelEvent {
        public Unload(net.minecraft.world.level.Level level) {
            super(level);
        }
    }
}
