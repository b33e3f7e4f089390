// Stand-in for Minecraft's StructurePlacement: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacement {
}
