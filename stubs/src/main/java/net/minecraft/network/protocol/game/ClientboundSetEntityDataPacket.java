// Stand-in for Minecraft's ClientboundSetEntityDataPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
