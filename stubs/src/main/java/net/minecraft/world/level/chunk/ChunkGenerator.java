// Stand-in for Minecraft's ChunkGenerator: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

/** Generates a level's terrain from its biome source. */
public class ChunkGenerator {
    private final net.minecraft.world.level.biome.BiomeSource biomeSource;

    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * The structure starts of a new chunk: for each structure set whose placement allows a start
     * here, one of its structures (by weight, picked by the chunk) starts, with its start piece.
     */
    public void createStructures(ChunkGeneratorStructureState state, net.minecraft.world.level.StructureManager structures, ChunkAccess chunk) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        for (net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x, pos.z)) continue;
            java.util.List<net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry> entries = set.value().structures();
            int pick = new java.util.Random(net.minecraft.world.level.ChunkPos.pack(pos.x, pos.z)).nextInt(Math.max(1, entries.stream().mapToInt(e -> e.weight()).sum()));
            for (net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry entry : entries) {
                if ((pick -= entry.weight()) >= 0) continue;
                net.minecraft.world.level.levelgen.structure.Structure structure = entry.structure().value();
                // Every start here has one piece, so it is always valid; in Minecraft the
                // structure's generation can fail and leave no start.
                structures.setStartForStructure(net.minecraft.core.SectionPos.bottomOf(chunk), structure,
                        new net.minecraft.world.level.levelgen.structure.StructureStart(structure, pos, 1), chunk);
                break;
            }
        }
    }
}
