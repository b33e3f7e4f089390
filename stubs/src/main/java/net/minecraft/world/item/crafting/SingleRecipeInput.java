// Stand-in for Minecraft's SingleRecipeInput: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}
