// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Sends a whole chunk to a client: its position and every block that is not air. The stand-in
 * has no light data, so none is sent.
 */
public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private static final StreamCodec<net.minecraft.network.FriendlyByteBuf, BlockState> STATE_CODEC = ByteBufCodecs.fromCodec(BlockState.CODEC);

    /** Writes the chunk position, then each non-air block as its packed position and state. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of((buffer, packet) -> {
        buffer.writeInt(packet.x);
        buffer.writeInt(packet.z);
        buffer.writeVarInt(packet.blocks.size());
        for (Map.Entry<BlockPos, BlockState> block : packet.blocks.entrySet()) {
            buffer.writeLong(block.getKey().asLong());
            STATE_CODEC.encode(buffer, block.getValue());
        }
    }, buffer -> {
        int x = buffer.readInt();
        int z = buffer.readInt();
        int count = buffer.readVarInt();
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) blocks.put(BlockPos.of(buffer.readLong()), STATE_CODEC.decode(buffer));
        return new ClientboundLevelChunkWithLightPacket(x, z, blocks);
    });

    private final int x;
    private final int z;
    private final Map<BlockPos, BlockState> blocks;

    /** The chunk as it is now; the light engine and the sky/block light masks are not used here. */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this(chunk.getPos().x, chunk.getPos().z, blocksOf(chunk));
    }

    private ClientboundLevelChunkWithLightPacket(int x, int z, Map<BlockPos, BlockState> blocks) {
        this.x = x;
        this.z = z;
        this.blocks = blocks;
    }

    private static Map<BlockPos, BlockState> blocksOf(LevelChunk chunk) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        int baseX = chunk.getPos().x << 4;
        int baseZ = chunk.getPos().z << 4;
        for (int y = chunk.getLevel().getMinY(); y <= chunk.getLevel().getMaxY(); y++)
            for (int dz = 0; dz < 16; dz++)
                for (int dx = 0; dx < 16; dx++) {
                    BlockPos pos = new BlockPos(baseX + dx, y, baseZ + dz);
                    BlockState state = chunk.getBlockState(pos);
                    if (!state.isAir()) blocks.put(pos, state);
                }
        return blocks;
    }

    /** The chunk's x coordinate. */
    public int getX() {
        return x;
    }

    /** The chunk's blocks as sent. */
    public ClientboundLevelChunkPacketData getChunkData() {
        return new ClientboundLevelChunkPacketData(blocks);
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
