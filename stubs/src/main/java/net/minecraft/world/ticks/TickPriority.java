// Stand-in for Minecraft's TickPriority: only the members Fenvilia uses.
package net.minecraft.world.ticks;

public class TickPriority {
}
