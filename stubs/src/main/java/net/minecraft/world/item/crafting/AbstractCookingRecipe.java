// Stand-in for Minecraft's AbstractCookingRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe implements net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.SingleRecipeInput> {
}
