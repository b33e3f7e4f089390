// Stand-in for Minecraft's ClientboundSoundPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
