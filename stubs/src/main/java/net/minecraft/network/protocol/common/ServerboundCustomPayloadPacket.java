// Stand-in for Minecraft's ServerboundCustomPayloadPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.common;

public class ServerboundCustomPayloadPacket {
}
