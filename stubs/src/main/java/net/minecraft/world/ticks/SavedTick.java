// Stand-in for Minecraft's SavedTick: only the members Fenvilia uses.
package net.minecraft.world.ticks;

public class SavedTick<T> {
}
