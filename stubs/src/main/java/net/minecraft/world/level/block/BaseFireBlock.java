// Stand-in for Minecraft's BaseFireBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
}
