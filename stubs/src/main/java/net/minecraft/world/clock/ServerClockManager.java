// Stand-in for Minecraft's ServerClockManager: only the members Fenvilia uses.
package net.minecraft.world.clock;

public class ServerClockManager {
}
