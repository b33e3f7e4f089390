// Stand-in for Minecraft's ClientboundSetEntityDataPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final int id;
    private final java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems;

    /** Sends changed synced values of the entity with this id. */
    public ClientboundSetEntityDataPacket(int id, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = java.util.List.copyOf(packedItems);
    }
}
