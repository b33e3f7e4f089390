// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    /** Writes every field; the entity type goes by its registry name. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ClientboundAddEntityPacket> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, packet) -> {
                buffer.writeVarInt(packet.id);
                buffer.writeUUID(packet.uuid);
                buffer.writeDouble(packet.x);
                buffer.writeDouble(packet.y);
                buffer.writeDouble(packet.z);
                // Angles go as full floats here, and the head rotation as a double, whereas the
                // game packs each angle into one byte.
                buffer.writeFloat(packet.xRot);
                buffer.writeFloat(packet.yRot);
                buffer.writeIdentifier(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(packet.type));
                buffer.writeVarInt(packet.data);
                // Movement goes as three full doubles here, whereas the game sends it in a
                // smaller, rounded form.
                buffer.writeDouble(packet.movement.x);
                buffer.writeDouble(packet.movement.y);
                buffer.writeDouble(packet.movement.z);
                buffer.writeDouble(packet.yHeadRot);
            }, buffer -> new ClientboundAddEntityPacket(buffer.readVarInt(), buffer.readUUID(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(buffer.readIdentifier()), buffer.readVarInt(),
                    new net.minecraft.world.phys.Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readDouble()));

    /** The id of the entity to add. */
    public java.util.UUID getUUID() {
        return uuid;
    }

    private final int id;
    private final java.util.UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    private final float xRot;
    private final float yRot;
    private final net.minecraft.world.entity.EntityType<?> type;
    private final int data;
    private final net.minecraft.world.phys.Vec3 movement;
    private final double yHeadRot;

    public int getId() { return id; }
    public net.minecraft.world.entity.EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getYHeadRot() { return (float) yHeadRot; }
    public net.minecraft.world.phys.Vec3 getMovement() { return movement; }

    /** Adds an entity on the receiving client. */
    public ClientboundAddEntityPacket(int id, java.util.UUID uuid, double x, double y, double z, float xRot, float yRot,
                                      net.minecraft.world.entity.EntityType<?> type, int data, net.minecraft.world.phys.Vec3 movement, double yHeadRot) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.type = type;
        this.data = data;
        this.movement = movement;
        this.yHeadRot = yHeadRot;
    }
}
