// Stand-in for Minecraft's ChunkGeneratorStructureState: only the members Fenvilia uses.
package net.minecraft.world.level.chunk;

/** Where a level's generator may place structure starts. */
public class ChunkGeneratorStructureState {
    private final java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> sets;

    public ChunkGeneratorStructureState(java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> sets) {
        this.sets = java.util.List.copyOf(sets);
    }

    /** The structure sets this level can generate. */
    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> possibleStructureSets() {
        return sets;
    }
}
