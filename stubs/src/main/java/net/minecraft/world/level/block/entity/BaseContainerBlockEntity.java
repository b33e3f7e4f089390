// Stand-in for Minecraft's BaseContainerBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
}
