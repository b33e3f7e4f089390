// Stand-in for Minecraft's MinecraftServer: only the members Fenvilia uses.
package net.minecraft.server;

public class MinecraftServer {
}
