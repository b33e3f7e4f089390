// Stand-in for Minecraft's ButtonBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
}
