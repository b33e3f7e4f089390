// Stand-in for Minecraft's Relative: only the members Fenvilia uses.
package net.minecraft.world.entity;

import java.util.Set;

/** Which parts of a teleport are relative to the entity's current state. */
public enum Relative {
    Y_ROT, X_ROT;

    /** Keeps the current rotation. */
    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
