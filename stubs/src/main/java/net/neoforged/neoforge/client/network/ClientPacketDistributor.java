// Stand-in for NeoForge's ClientPacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the server; the stand-in has no connection and sends nothing. */
public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }
}
