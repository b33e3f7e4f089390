// Stand-in for Minecraft's ClientboundLevelChunkPacketData: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.Map;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A chunk's block data as sent: here the non-air blocks, written as a count and then each packed
 * position with its state. The stand-in sends no heightmaps and no block entity data.
 */
public class ClientboundLevelChunkPacketData {
    /** How a state is written in the read buffer. */
    public static final StreamCodec<FriendlyByteBuf, BlockState> STATE_CODEC = ByteBufCodecs.fromCodec(BlockState.CODEC);
    private final Map<BlockPos, BlockState> blocks;

    public ClientboundLevelChunkPacketData(Map<BlockPos, BlockState> blocks) {
        this.blocks = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(blocks));
    }

    /** A fresh buffer holding the blocks. */
    public FriendlyByteBuf getReadBuffer() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeVarInt(blocks.size());
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            buffer.writeLong(block.getKey().asLong());
            STATE_CODEC.encode(buffer, block.getValue());
        }
        return buffer;
    }

    public Map<Heightmap.Types, long[]> getHeightmaps() {
        return Map.of();
    }

    /** Hands each block entity of the chunk to the output; there are none in the stand-in's data. */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> { };
    }

    /** Takes one block entity's position, type and data. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag);
    }
}
