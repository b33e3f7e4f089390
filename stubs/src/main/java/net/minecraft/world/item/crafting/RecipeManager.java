// Stand-in for Minecraft's RecipeManager: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
