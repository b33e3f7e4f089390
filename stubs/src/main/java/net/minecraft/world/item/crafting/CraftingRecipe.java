// Stand-in for Minecraft's CraftingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.CraftingInput> {
}
