// Stand-in for Minecraft's ServerClockManager: only the members Fenvilia uses.
package net.minecraft.world.clock;

/** Runs the server's world clocks. */
public class ServerClockManager {
    private final net.minecraft.server.MinecraftServer server;
    private long time;

    public ServerClockManager(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    /** One server tick of the clocks. */
    public void tick() {
        time++;
    }

    /** A packet that brings a client's clocks up to date. */
    public net.minecraft.network.protocol.game.ClientboundSetTimePacket createFullSyncPacket() {
        return new net.minecraft.network.protocol.game.ClientboundSetTimePacket(time);
    }
}
