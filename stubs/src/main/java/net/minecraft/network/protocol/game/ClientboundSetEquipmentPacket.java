// Stand-in for Minecraft's ClientboundSetEquipmentPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEquipmentPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
