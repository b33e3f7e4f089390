// Stand-in for Minecraft's DispenserBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class DispenserBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
