// Stand-in for Minecraft's DoubleBlockHalf: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
