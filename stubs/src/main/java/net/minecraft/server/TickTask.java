// Stand-in for Minecraft's TickTask: only the members Fenvilia uses.
package net.minecraft.server;

public class TickTask {
}
