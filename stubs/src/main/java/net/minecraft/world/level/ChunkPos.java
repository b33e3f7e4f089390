// Stand-in for Minecraft's ChunkPos: only the members Fenvilia uses.
package net.minecraft.world.level;

public class ChunkPos {
}
