// Stand-in for Minecraft's LiquidBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
}
