// Stand-in for Minecraft's BlastingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class BlastingRecipe extends net.minecraft.world.item.crafting.AbstractCookingRecipe {
}
