// Stand-in for Minecraft's LeverBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class LeverBlock extends net.minecraft.world.level.block.Block {
}
