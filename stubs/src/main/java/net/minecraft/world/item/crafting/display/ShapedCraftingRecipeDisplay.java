// Stand-in for Minecraft's ShapedCraftingRecipeDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shaped crafting recipe as the recipe book shows it. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
