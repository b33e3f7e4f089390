// Stand-in for Minecraft's ShapedCraftingRecipeDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

public class ShapedCraftingRecipeDisplay implements net.minecraft.world.item.crafting.display.RecipeDisplay {
}
