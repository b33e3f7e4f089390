// Stand-in for Minecraft's LevelChunk: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends net.minecraft.world.level.chunk.ChunkAccess {
    /** Places a state in this chunk; the old state, or null when nothing changed. */
    public net.minecraft.world.level.block.state.BlockState setBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        // The flags are ignored here, while Minecraft's chunk acts on them.
        return setBlockState(pos, state);
    }

    /** A block entity bound to its ticker: ticks it while it is in place and still matches its block. */
    class BoundTickingBlockEntity<T extends net.minecraft.world.level.block.entity.BlockEntity> {
        private final T blockEntity;
        private final net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        public void tick() {
            if (blockEntity.isRemoved() || !blockEntity.hasLevel()) return;
            net.minecraft.core.BlockPos pos = blockEntity.getBlockPos();
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            if (blockEntity.getType().isValid(state)) ticker.tick(level, pos, state, blockEntity);
        }
    }
    /** The number of 16-block sections from the bottom of the level to the top. */
    public int getSectionsCount() {
        return (level.getMaxY() - level.getMinY() + 1) >> 4;
    }

    /** The section at {@code index} counting from the bottom. */
    public LevelChunkSection getSection(int index) {
        return getSectionAt(getSectionYFromSectionIndex(index));
    }

    /** The positions that hold block entities. */
    public java.util.Set<net.minecraft.core.BlockPos> getBlockEntitiesPos() {
        java.util.Set<net.minecraft.core.BlockPos> found = new java.util.HashSet<>();
        for (int y = level.getMinY(); y <= level.getMaxY(); y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(chunkPos.x * 16 + x, y, chunkPos.z * 16 + z);
                    if (getBlockEntity(pos) != null) found.add(pos);
                }
        return found;
    }

    /** The sections from the bottom of the level up. */
    public LevelChunkSection[] getSections() {
        // A new array on each call, unlike Minecraft, which returns the chunk's own sections.
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = getSection(i);
        return sections;
    }

    /** The section coordinate of the section at {@code index}, counting from the bottom. */
    public int getSectionYFromSectionIndex(int index) {
        return (level.getMinY() >> 4) + index;
    }
    private final Level level;

    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();

    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The block ticks pending in this chunk. */
    public LevelChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    /** The fluid ticks pending in this chunk. */
    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }
}
