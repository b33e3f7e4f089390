// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Sends a whole chunk to a client: its position and its sections. The stand-in has no light data,
 * so none is sent.
 */
public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    /** Writes the chunk position, then the chunk's data. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeInt(packet.x);
        buffer.writeInt(packet.z);
        packet.chunkData.write(buffer);
    }, buffer -> {
        int x = buffer.readInt();
        int z = buffer.readInt();
        return new ClientboundLevelChunkWithLightPacket(x, z, new ClientboundLevelChunkPacketData(buffer, x, z));
    });

    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    /** The chunk as it is now; the light engine and the sky/block light masks are not used here. */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.getPos().x, chunk.getPos().z, new ClientboundLevelChunkPacketData(chunk));
    }

    private ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData) {
        this.x = x;
        this.z = z;
        this.chunkData = chunkData;
    }

    /** The chunk's x coordinate. */
    public int getX() {
        return x;
    }

    /** The chunk's blocks as sent. */
    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }

    /** The chunk's light as sent: none in the stand-in. */
    public ClientboundLightUpdatePacketData getLightData() {
        return new ClientboundLightUpdatePacketData();
    }

    /** The chunk's z coordinate. */
    public int getZ() {
        return z;
    }
}
