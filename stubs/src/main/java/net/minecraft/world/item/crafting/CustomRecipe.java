// Stand-in for Minecraft's CustomRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

/** A crafting recipe decided in code, not shown in the recipe book. */
public abstract class CustomRecipe implements CraftingRecipe {
    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }
}
