// Stand-in for NeoForge's ServerLifecycleHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
    private static volatile net.minecraft.server.MinecraftServer currentServer;

    /** The running server, or null before one was made. */
    public static net.minecraft.server.MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The game's hook: a server is about to start and becomes the current one. */
    public static void handleServerAboutToStart(net.minecraft.server.MinecraftServer server) {
        // Never cleared in this stub; NeoForge resets it to null after the server stops.
        currentServer = server;
    }

}
