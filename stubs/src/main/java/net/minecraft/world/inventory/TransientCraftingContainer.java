// Stand-in for Minecraft's TransientCraftingContainer: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class TransientCraftingContainer implements net.minecraft.world.inventory.CraftingContainer {
}
