// Stand-in for Minecraft's ClientChunkCache: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The chunks a client level holds, filled from chunk packets, around a view centre. */
public class ClientChunkCache {
    private final ClientLevel level;
    private final int viewRadius;
    private int centerX;
    private int centerZ;

    public ClientChunkCache(ClientLevel level, int viewRadius) {
        this.level = level;
        this.viewRadius = viewRadius;
    }

    public void updateViewCenter(int chunkX, int chunkZ) {
        this.centerX = chunkX;
        this.centerZ = chunkZ;
    }

    /**
     * Puts the packet's sections into the chunk at x, z; a chunk outside the view radius is
     * refused (null).
     */
    public LevelChunk replaceWithPacketData(int chunkX, int chunkZ, FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
                                            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        // The radius here is the view distance itself; Minecraft's cache keeps a few chunks beyond
        // it.
        if (Math.max(Math.abs(chunkX - centerX), Math.abs(chunkZ - centerZ)) > viewRadius) return null;
        LevelChunk chunk = level.getChunk(chunkX, chunkZ);
        int count = buffer.readVarInt();
        for (int i = 0; i < count; i++) chunk.getSectionAt(buffer.readInt()).read(buffer);
        return chunk;
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }
}
