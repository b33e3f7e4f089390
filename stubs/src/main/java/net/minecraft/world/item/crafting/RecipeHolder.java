// Stand-in for Minecraft's RecipeHolder: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
