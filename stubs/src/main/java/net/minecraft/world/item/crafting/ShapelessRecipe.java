// Stand-in for Minecraft's ShapelessRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe implements net.minecraft.world.item.crafting.CraftingRecipe {
}
