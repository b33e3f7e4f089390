// Stand-in for NeoForge's PacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads. There is no network here, so nothing is sent. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
    }
}
