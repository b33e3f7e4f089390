// Stand-in for NeoForge's ServerAboutToStartEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
    private final net.minecraft.server.MinecraftServer server;

    public ServerAboutToStartEvent(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    public net.minecraft.server.MinecraftServer getServer() { return server; }
}
