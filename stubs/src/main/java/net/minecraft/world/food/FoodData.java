// Stand-in for Minecraft's FoodData: only the members Fenvilia uses.
package net.minecraft.world.food;

public class FoodData {
}
