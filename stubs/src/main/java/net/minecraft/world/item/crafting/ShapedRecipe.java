// Stand-in for Minecraft's ShapedRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class ShapedRecipe implements net.minecraft.world.item.crafting.CraftingRecipe {
}
