// Stand-in for Minecraft's RecipeBookCategory: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeBookCategory {
}
