// Stand-in for Minecraft's Recipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
