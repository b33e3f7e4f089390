// Stand-in for Minecraft's ChunkResult: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ChunkResult<T> {
}
