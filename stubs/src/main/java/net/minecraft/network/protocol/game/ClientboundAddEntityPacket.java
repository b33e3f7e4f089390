// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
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
