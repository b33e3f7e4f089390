// Stand-in for Minecraft's CustomRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class CustomRecipe implements net.minecraft.world.item.crafting.CraftingRecipe {
}
