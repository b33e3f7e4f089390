// Stand-in for Minecraft's BooleanOp: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

/** How two shapes are combined. */
public enum BooleanOp {
    /** What both shapes cover. */
    AND,
    /** What the first shape covers and the second does not. */
    ONLY_FIRST
}
