// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the members Fenvilia uses.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** A player's game connection on the server. There is no network here, so nothing is sent. */
public class ServerGamePacketListenerImpl {
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();

    /** The underlying network link. */
    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    /** The player; replaced when the player respawns. */
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Sends a packet to the client; there is no client, so nothing is sent. */
    public void send(Packet<?> packet) {
    }

    /** Moves the player to the position with the given rotation. */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPos(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
    }

    /**
     * Moves the player to the given position and velocity; rotation listed in {@code relatives}
     * is added to the current one.
     */
    public void teleport(PositionMoveRotation target, Set<Relative> relatives) {
        player.setPos(target.position());
        player.setDeltaMovement(target.deltaMovement());
        player.setYRot(relatives.contains(Relative.Y_ROT) ? player.getYRot() + target.yRot() : target.yRot());
        player.setXRot(relatives.contains(Relative.X_ROT) ? player.getXRot() + target.xRot() : target.xRot());
    }
}
