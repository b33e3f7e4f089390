// Stand-in for NeoForge's ServerTickEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;

public class ServerTickEvent {
    public static class Post {
        private final MinecraftServer server;

        /** Sent after the server has run a tick. */
        public Post(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() { return server; }
    }
    public static class Pre {
        private final MinecraftServer server;

        /** Sent before the server runs a tick. */
        public Pre(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() { return server; }
    }
}
