// Stand-in for NeoForge's ServerStoppingEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is about to stop. */
public class ServerStoppingEvent {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
}
