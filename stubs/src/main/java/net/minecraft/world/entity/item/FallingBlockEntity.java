// Stand-in for Minecraft's FallingBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
}
