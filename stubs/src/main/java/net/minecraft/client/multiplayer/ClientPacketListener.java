// Stand-in for Minecraft's ClientPacketListener: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** The client's connection: the tab list, and the packets sent (a mod's payload goes on to the server; others over no wire). */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    private final List<Packet<?>> sent = new ArrayList<>();

    /** The tab-list entry of the player, or null when the client does not know them. */
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    public void send(Packet<?> packet) {
        // Packets are kept in this list instead of being written to a connection.
        sent.add(packet);
        if (packet instanceof net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket custom) launcher.game.Payloads.toServer(custom.payload());
    }

    /** The server set the selected hotbar slot: the local player's inventory follows it. */
    public void handleSetHeldSlot(net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket packet) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) player.getInventory().setSelectedSlot(packet.slot());
    }
}
