// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final int[] entityIds;

    /** Removes the entities with these ids on the receiving client. */
    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }
}
