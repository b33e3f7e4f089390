// Stand-in for Minecraft's LevelChunk: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
}
