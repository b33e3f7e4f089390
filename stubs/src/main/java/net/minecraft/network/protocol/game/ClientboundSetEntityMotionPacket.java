// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    private final int id;
    private final net.minecraft.world.phys.Vec3 movement;

    /** Sends the entity's current motion to the receiving client. */
    public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.Entity entity) {
        this.id = entity.getId();
        this.movement = entity.getDeltaMovement();
    }
}
