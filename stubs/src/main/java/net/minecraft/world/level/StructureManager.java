// Stand-in for Minecraft's StructureManager: only the members Fenvilia uses.
package net.minecraft.world.level;

/** The structure starts of a level, by chunk. */
public class StructureManager {
    private final java.util.Map<net.minecraft.world.level.ChunkPos, java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart>> starts = new java.util.HashMap<>();

    /** The start of {@code structure} in the chunk of {@code section}, or null. */
    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.core.SectionPos section,
            net.minecraft.world.level.levelgen.structure.Structure structure, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        // The section is ignored, and starts live in this map rather than in the chunk as in
        // Minecraft.
        return starts.getOrDefault(chunk.getPos(), java.util.Map.of()).get(structure);
    }

    /** Records the start of {@code structure} in the chunk, as the chunk generates its structure starts. */
    public void setStartForStructure(net.minecraft.core.SectionPos section, net.minecraft.world.level.levelgen.structure.Structure structure,
            net.minecraft.world.level.levelgen.structure.StructureStart start, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        starts.computeIfAbsent(chunk.getPos(), pos -> new java.util.HashMap<>()).put(structure, start);
    }

}
