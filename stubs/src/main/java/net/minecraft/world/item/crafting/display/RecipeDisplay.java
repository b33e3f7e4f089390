// Stand-in for Minecraft's RecipeDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
}
