// Stand-in for Minecraft's BlockEntityType: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
