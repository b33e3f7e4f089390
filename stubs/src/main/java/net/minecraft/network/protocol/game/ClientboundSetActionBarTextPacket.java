// Stand-in for Minecraft's ClientboundSetActionBarTextPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetActionBarTextPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
