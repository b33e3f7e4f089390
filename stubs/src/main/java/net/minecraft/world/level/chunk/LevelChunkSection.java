// Stand-in for Minecraft's LevelChunkSection: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
