// Stand-in for Minecraft's DoubleBlockHalf: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

/** Which half of a two-block-tall block (a door, a tall plant) a state is. */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
