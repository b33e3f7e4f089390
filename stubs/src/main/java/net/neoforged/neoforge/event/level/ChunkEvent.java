// Stand-in for NeoForge's ChunkEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    private final net.minecraft.world.level.chunk.ChunkAccess chunk;
    private final net.minecraft.world.level.Level level;

    public ChunkEvent(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.Level level) {
        this.chunk = chunk;
        this.level = level;
    }

    /** The chunk that loaded or unloaded. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk() {
        return chunk;
    }

    /** The level of the chunk. */
    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    /** Posted when a chunk of {@code level} has loaded. */
    public static class Load extends ChunkEvent {
        public Load(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.Level level) {
            super(chunk, level);
        }
    }
    /** Posted when a chunk unloads. */
    public static class Unload extends ChunkEvent {
        public Unload(net.minecraft.world.level.chunk.ChunkAccess chunk, net.minecraft.world.level.Level level) {
            super(chunk, level);
        }
    }
}
