// Stand-in for Minecraft's BlockState: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
}
