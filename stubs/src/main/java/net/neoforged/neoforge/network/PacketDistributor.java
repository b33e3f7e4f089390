// Stand-in for NeoForge's PacketDistributor: only the members Fenvilia uses.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads over the single-player connection (the host's {@code launcher.game.Payloads}). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        launcher.game.Payloads.toPlayer(player, payload);
        for (CustomPacketPayload next : more) launcher.game.Payloads.toPlayer(player, next);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        launcher.game.Payloads.toServer(payload);
        for (CustomPacketPayload next : more) launcher.game.Payloads.toServer(next);
    }
}
