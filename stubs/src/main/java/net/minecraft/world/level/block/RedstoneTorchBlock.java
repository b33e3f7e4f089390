// Stand-in for Minecraft's RedstoneTorchBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends net.minecraft.world.level.block.Block {
}
