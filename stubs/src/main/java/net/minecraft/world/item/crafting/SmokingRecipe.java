// Stand-in for Minecraft's SmokingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class SmokingRecipe extends net.minecraft.world.item.crafting.AbstractCookingRecipe {
}
