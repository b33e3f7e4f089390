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

    private final Map<BlockPos, BlockState> states = new HashMap<>();

    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    private boolean unsaved;

    /** The states the chunk was generated with, layer by layer from {@link #generatedMinY} up (air above them). */
    private BlockState[] generated = new BlockState[0];

    private int generatedMinY;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : generated(pos.getY());
    }

    /** The generated state at height {@code y}: its layer's, else air. */
    private BlockState generated(int y) {
        int layer = y - generatedMinY;
        return layer >= 0 && layer < generated.length ? generated[layer] : Blocks.AIR.defaultBlockState();
    }

    /** Fills the chunk with flat layers, one state each, from {@code minY} up, as a flat world's generator does. */
    public void generateLayers(int minY, BlockState... layers) {
        generatedMinY = minY;
        generated = layers.clone();
    }

    /** Stores a state; returns the state it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state == generated(key.getY())) states.remove(key);
        else states.put(key, state);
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
