// Stand-in for Minecraft's BlastingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A blast furnace recipe. */
public abstract class BlastingRecipe extends AbstractCookingRecipe {
    protected BlastingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }
}
