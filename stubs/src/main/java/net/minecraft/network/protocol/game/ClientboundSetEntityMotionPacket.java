// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
