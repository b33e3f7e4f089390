// Stand-in for Minecraft's ServerPlayerGameMode: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
