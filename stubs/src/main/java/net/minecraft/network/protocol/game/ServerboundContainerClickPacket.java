// Stand-in for Minecraft's ServerboundContainerClickPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
}
