// Stand-in for Minecraft's ServerLevel: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
}
