// Stand-in for Minecraft's ItemEntity: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
