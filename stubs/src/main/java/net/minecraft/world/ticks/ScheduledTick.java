// Stand-in for Minecraft's ScheduledTick: only the members Fenvilia uses.
package net.minecraft.world.ticks;

public class ScheduledTick {
}
