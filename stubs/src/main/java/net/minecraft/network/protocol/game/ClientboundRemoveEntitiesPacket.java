// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
