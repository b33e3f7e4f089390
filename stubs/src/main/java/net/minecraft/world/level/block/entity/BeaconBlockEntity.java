// Stand-in for Minecraft's BeaconBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BeaconBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.MenuProvider {
}
