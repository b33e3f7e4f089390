// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
}
