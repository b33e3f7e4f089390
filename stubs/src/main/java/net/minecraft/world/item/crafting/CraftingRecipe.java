// Stand-in for Minecraft's CraftingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A recipe of the crafting table. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    @Override
    RecipeSerializer<? extends CraftingRecipe> getSerializer();

    @Override
    default RecipeBookCategory recipeBookCategory() {
        // Always misc in this stub; Minecraft's picks the book tab from the recipe's crafting
        // category.
        return RecipeBookCategories.CRAFTING_MISC;
    }

    /** What stays in each grid slot after crafting: each item's crafting remainder, if it has one. */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            ItemStack remainder = input.getItem(i).getItem().getCraftingRemainder();
            if (remainder != null && !remainder.isEmpty()) remaining.set(i, remainder.copy());
        }
        return remaining;
    }
}
