// Stand-in for Minecraft's AttachFace: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

/** Which face of its support a button or lever hangs on. */
public enum AttachFace {
    FLOOR, WALL, CEILING
}
