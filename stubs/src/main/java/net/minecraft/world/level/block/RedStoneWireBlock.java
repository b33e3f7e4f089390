// Stand-in for Minecraft's RedStoneWireBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends net.minecraft.world.level.block.Block {
}
