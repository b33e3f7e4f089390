// Stand-in for Minecraft's RecipeSerializer: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeSerializer<T> {
}
