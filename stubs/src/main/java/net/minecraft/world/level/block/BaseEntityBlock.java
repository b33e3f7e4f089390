// Stand-in for Minecraft's BaseEntityBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class BaseEntityBlock extends net.minecraft.world.level.block.Block implements net.minecraft.world.level.block.EntityBlock {
}
