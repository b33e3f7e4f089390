// Stand-in for Minecraft's StructureStart: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure;

/** A structure that started generating in a chunk, with its pieces. */
public class StructureStart {
    private final Structure structure;
    private final net.minecraft.world.level.ChunkPos chunkPos;
    private final int pieces;

    public StructureStart(Structure structure, net.minecraft.world.level.ChunkPos chunkPos, int pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public Structure getStructure() {
        return structure;
    }

    public net.minecraft.world.level.ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** Whether it has any pieces, so the structure is really there. */
    public boolean isValid() {
        return pieces > 0;
    }
}
