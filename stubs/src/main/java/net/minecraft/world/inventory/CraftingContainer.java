// Stand-in for Minecraft's CraftingContainer: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
}
