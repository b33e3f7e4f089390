// Stand-in for NeoForge's LevelTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    /** Posted before the level ticks. */
    public static class Pre extends LevelTickEvent {
        public Pre(net.minecraft.world.level.Level level) {
            super(level);
        }
    }
    private final net.minecraft.world.level.Level level;

    public LevelTickEvent(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** The ticking level. */
    public net.minecraft.world.level.Level getLevel() { return level; }

    /** Posted after the level ticked. */
    public static class Post extends LevelTickEvent {
        public Post(net.minecraft.world.level.Level level) {
            super(level);
        }
    }
}
