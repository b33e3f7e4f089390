// Stand-in for Minecraft's ServerboundCustomPayloadPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries a mod's payload from the client to the server. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements net.minecraft.network.protocol.Packet<Object> {
}
