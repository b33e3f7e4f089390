// Stand-in for Minecraft's RecipeDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

/** How the recipe book shows a recipe. */
public interface RecipeDisplay {
    SlotDisplay result();
}
