// Stand-in for Minecraft's BlockStateProperties: only the members Fenvilia uses.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
