// Stand-in for Minecraft's LevelChunkTicks: only the members Fenvilia uses.
package net.minecraft.world.ticks;

public class LevelChunkTicks<T> {
}
