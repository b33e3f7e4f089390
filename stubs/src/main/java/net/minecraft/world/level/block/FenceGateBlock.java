// Stand-in for Minecraft's FenceGateBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
}
