// Stand-in for Minecraft's WorldClock: only the members Fenvilia uses.
package net.minecraft.world.clock;

public class WorldClock {
}
