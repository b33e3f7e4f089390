// Stand-in for Minecraft's ClientboundSetEntityDataPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    /** Writes the entity id, then each value: its id, its serializer's network id and the value. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, packet) -> {
                buffer.writeVarInt(packet.id);
                // A count goes ahead of the values here, whereas the game sends no count and ends
                // the list with a 255 byte.
                buffer.writeVarInt(packet.packedItems.size());
                for (net.minecraft.network.syncher.SynchedEntityData.DataValue<?> value : packet.packedItems) write(buffer, value);
            }, buffer -> {
                int id = buffer.readVarInt();
                int count = buffer.readVarInt();
                java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values = new java.util.ArrayList<>();
                for (int i = 0; i < count; i++) values.add(read(buffer));
                return new ClientboundSetEntityDataPacket(id, values);
            });

    private static <T> void write(net.minecraft.network.RegistryFriendlyByteBuf buffer, net.minecraft.network.syncher.SynchedEntityData.DataValue<T> value) {
        int serializer = net.minecraft.network.syncher.EntityDataSerializers.getSerializedId(value.serializer());
        if (serializer < 0) throw new IllegalArgumentException("Unknown entity data serializer for value " + value.id());
        // The value's id goes as a VarInt here, whereas the game writes it as one unsigned byte.
        buffer.writeVarInt(value.id());
        buffer.writeVarInt(serializer);
        value.serializer().codec().encode(buffer, value.value());
    }

    private static <T> net.minecraft.network.syncher.SynchedEntityData.DataValue<T> read(net.minecraft.network.RegistryFriendlyByteBuf buffer, int id,
            net.minecraft.network.syncher.EntityDataSerializer<T> serializer) {
        return new net.minecraft.network.syncher.SynchedEntityData.DataValue<>(id, serializer, serializer.codec().decode(buffer));
    }

    private static net.minecraft.network.syncher.SynchedEntityData.DataValue<?> read(net.minecraft.network.RegistryFriendlyByteBuf buffer) {
        int id = buffer.readVarInt();
        int kind = buffer.readVarInt();
        net.minecraft.network.syncher.EntityDataSerializer<?> serializer = net.minecraft.network.syncher.EntityDataSerializers.getSerializer(kind);
        if (serializer == null) throw new IllegalArgumentException("Unknown entity data serializer " + kind);
        return read(buffer, id, serializer);
    }

    private final int id;
    private final java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems;

    public java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems() { return packedItems; }
    public int id() { return id; }

    /** Sends changed synced values of the entity with this id. */
    public ClientboundSetEntityDataPacket(int id, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = java.util.List.copyOf(packedItems);
    }
}
