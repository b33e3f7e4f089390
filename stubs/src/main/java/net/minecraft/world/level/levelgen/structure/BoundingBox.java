// Stand-in for Minecraft's BoundingBox: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
