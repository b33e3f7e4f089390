// Stand-in for NeoForge's ClientPacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the server over the single-player connection (the host's {@code launcher.game.Payloads}). */
public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        launcher.game.Payloads.toServer(payload);
        for (CustomPacketPayload next : payloads) launcher.game.Payloads.toServer(next);
    }
}
