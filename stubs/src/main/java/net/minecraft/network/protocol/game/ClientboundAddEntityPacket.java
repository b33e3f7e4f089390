// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
