// Stand-in for Minecraft's RecipeType: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
}
