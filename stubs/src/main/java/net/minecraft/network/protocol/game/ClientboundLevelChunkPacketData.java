// Stand-in for Minecraft's ClientboundLevelChunkPacketData: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A chunk's block data as sent: its sections, written as a count and then each section's y with
 * its blocks (a section's palette of states and each block's index in it). The stand-in sends no
 * heightmaps and no block entity data.
 */
public class ClientboundLevelChunkPacketData {
    /** The sections as written. */
    private final byte[] buffer;

    /** The sections that hold the given blocks (air elsewhere in them). */
    public ClientboundLevelChunkPacketData(Map<BlockPos, BlockState> blocks) {
        Map<Integer, LevelChunkSection> sections = new TreeMap<>();
        blocks.forEach((pos, state) -> sections.computeIfAbsent(pos.getY() >> 4, y -> new LevelChunkSection())
                .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state));
        this.buffer = write(sections);
    }

    /** Every section of the chunk as it is now. */
    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        Map<Integer, LevelChunkSection> sections = new TreeMap<>();
        for (int i = 0; i < chunk.getSectionsCount(); i++) sections.put(chunk.getSectionYFromSectionIndex(i), chunk.getSection(i));
        this.buffer = write(sections);
    }

    /** The data as {@link #write(FriendlyByteBuf)} wrote it into a packet. */
    public ClientboundLevelChunkPacketData(FriendlyByteBuf buffer, int x, int z) {
        // The game refuses a section buffer over 2 MiB on read; this stub reads any length.
        this.buffer = buffer.readByteArray();
    }

    private static byte[] write(Map<Integer, LevelChunkSection> sections) {
        io.netty.buffer.ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(bytes);
        out.writeVarInt(sections.size());
        sections.forEach((y, section) -> {
            // The game sends every section in order with no y; here each section is preceded by
            // its y.
            out.writeInt(y);
            section.write(out);
        });
        return ByteBufUtil.getBytes(bytes);
    }

    /** Writes the data into a packet. */
    public void write(FriendlyByteBuf out) {
        out.writeByteArray(buffer);
    }

    /** A fresh buffer holding the sections. */
    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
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
