// Stand-in for Minecraft's Ingredient: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
