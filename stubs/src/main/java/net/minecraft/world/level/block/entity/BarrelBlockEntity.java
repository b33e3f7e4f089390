// Stand-in for Minecraft's BarrelBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
}
