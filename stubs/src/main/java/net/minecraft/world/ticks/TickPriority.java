// Stand-in for Minecraft's TickPriority: only the members Fenvilia uses.
package net.minecraft.world.ticks;

/** Orders ticks due on the same game time; lower runs first. */
public enum TickPriority {
    EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW
}
