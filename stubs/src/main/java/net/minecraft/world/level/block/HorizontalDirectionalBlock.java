// Stand-in for Minecraft's HorizontalDirectionalBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock extends net.minecraft.world.level.block.Block {
}
