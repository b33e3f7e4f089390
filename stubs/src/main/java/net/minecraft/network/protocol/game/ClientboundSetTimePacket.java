// Stand-in for Minecraft's ClientboundSetTimePacket (the server's world time sent to clients): only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

/** Tells clients the game time and the world clocks' times. */
public record ClientboundSetTimePacket(long gameTime,
        java.util.Map<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>, Long> clockTimes)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
