// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
