// Stand-in for Minecraft's StonecutterRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class StonecutterRecipe implements net.minecraft.world.item.crafting.Recipe<net.minecraft.world.item.crafting.SingleRecipeInput> {
}
