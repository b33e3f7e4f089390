// Stand-in for Minecraft's ClientboundSetTimePacket (the server's world time sent to clients): only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** Tells clients the world clocks' time. */
public class ClientboundSetTimePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final long time;

    public ClientboundSetTimePacket(long time) {
        this.time = time;
    }
}
