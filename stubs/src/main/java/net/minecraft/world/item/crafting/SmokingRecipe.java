// Stand-in for Minecraft's SmokingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A smoker recipe. */
public abstract class SmokingRecipe extends AbstractCookingRecipe {
    protected SmokingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }
}
