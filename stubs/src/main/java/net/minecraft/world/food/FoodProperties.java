// Stand-in for Minecraft's FoodProperties: only the members Fenvilia uses.
package net.minecraft.world.food;

public class FoodProperties {
}
