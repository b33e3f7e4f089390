// Stand-in for Minecraft's AbstractFurnaceBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
