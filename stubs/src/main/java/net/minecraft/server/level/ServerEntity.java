// Stand-in for Minecraft's ServerEntity: only the members Fenvilia uses.
package net.minecraft.server.level;

public class ServerEntity {
    public static class Synchronizer {
    }
}
