// Stand-in for Minecraft's RecipeBookCategories: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeBookCategories {
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory();
}
