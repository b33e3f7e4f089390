// Stand-in for Minecraft's StructurePlacement: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Which chunks a structure set may start in. */
public abstract class StructurePlacement {
    /** The position reported for a start in the chunk: its lowest corner at height 0. */
    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.x << 4, 0, chunk.z << 4);
    }

    /** Whether a start of this placement may lie in chunk (x, z). */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        // Minecraft also applies the frequency and exclusion zone here.
        return isPlacementChunk(state, x, z);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);
}
