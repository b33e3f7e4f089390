// Stand-in for Minecraft's Heightmap: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen;

/** The highest blocks of each column, by kind. */
public class Heightmap {
    /** Which blocks count for a height. */
    public enum Types {
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING
    }
}
