// Stand-in for Minecraft's DoorBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
}
