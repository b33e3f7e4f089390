// Stand-in for Minecraft's ChunkAccess: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess extends net.neoforged.neoforge.attachment.AttachmentHolder implements net.minecraft.world.level.BlockGetter, net.neoforged.neoforge.attachment.IAttachmentHolder {
    protected final ChunkPos chunkPos;

    /** The chunk's sections by section y (block y >> 4); a section not held is air. */
    private final Map<Integer, LevelChunkSection> sections = new HashMap<>();

    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = sections.get(pos.getY() >> 4);
        return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The section at section y {@code sectionY}, held from now on (air if it held nothing). */
    public LevelChunkSection getSectionAt(int sectionY) {
        // Any section y is kept; Minecraft's chunks hold only sections within the level's height.
        return sections.computeIfAbsent(sectionY, y -> new LevelChunkSection());
    }

    /** Fills the chunk with flat layers, one state each, from {@code minY} up, as a flat world's generator does. */
    public void generateLayers(int minY, BlockState... layers) {
        for (int sectionY = minY >> 4; sectionY <= (minY + layers.length - 1) >> 4; sectionY++) {
            BlockState[] column = new BlockState[16];
            for (int y = 0; y < 16; y++) {
                int layer = (sectionY << 4) + y - minY;
                column[y] = layer >= 0 && layer < layers.length ? layers[layer] : Blocks.AIR.defaultBlockState();
            }
            LevelChunkSection section = new LevelChunkSection(column[0]);
            for (int y = 1; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++) section.setBlockState(x, y, z, column[y]);
            sections.put(sectionY, section);
        }
    }

    /** Stores a state; returns the state it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        // Unlike Minecraft's LevelChunk, no heightmaps, block entities or placement hooks are
        // updated.
        getSectionAt(pos.getY() >> 4).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities of the chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return java.util.Collections.unmodifiableMap(blockEntities);
    }

    /** Keeps a block entity at its position, replacing any earlier one there. */
    public void setBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos().immutable(), entity);
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        if (blockEntities.remove(pos) != null) unsaved = true;
    }

    /** Marks the chunk as changed, so it is written on the next save. */
    public void markUnsaved() {
        unsaved = true;
    }
}
