// Stand-in for Minecraft's BlockEntityTicker: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
