// Stand-in for Minecraft's ServerScoreboard: only the members Fenvilia uses.
package net.minecraft.server;

public class ServerScoreboard {
}
