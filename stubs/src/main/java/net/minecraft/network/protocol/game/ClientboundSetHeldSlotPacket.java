// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetHeldSlotPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
