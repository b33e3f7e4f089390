// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
