// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    /** Writes the number of ids, then each id. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ClientboundRemoveEntitiesPacket> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, packet) -> {
                buffer.writeVarInt(packet.entityIds.length);
                for (int id : packet.entityIds) buffer.writeVarInt(id);
            }, buffer -> {
                int[] ids = new int[buffer.readVarInt()];
                for (int i = 0; i < ids.length; i++) ids[i] = buffer.readVarInt();
                return new ClientboundRemoveEntitiesPacket(ids);
            });

    private final int[] entityIds;

    /**
     * Returns a copy of an int array; Minecraft's getter returns its IntList.
     */
    public int[] getEntityIds() {
        return entityIds.clone();
    }

    /** Removes the entities with these ids on the receiving client. */
    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }
}
