// Stand-in for Minecraft's HopperBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class HopperBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
