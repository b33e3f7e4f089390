// Stand-in for Minecraft's StructureSet: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure;

/** Structures that share one placement. */
public record StructureSet(java.util.List<StructureSet.StructureSelectionEntry> structures, net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement) {
    /** One structure of a set, with its weight. */
    public record StructureSelectionEntry(net.minecraft.core.Holder<Structure> structure, int weight) {
    }
}
