// Stand-in for Minecraft's ChunkTrackingView: only the members Fenvilia uses.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player's client is sent. */
public interface ChunkTrackingView {
    /** Nothing is tracked. */
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
    };

    /** The square of chunks within {@code viewDistance} of {@code center}. */
    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
    }
}
