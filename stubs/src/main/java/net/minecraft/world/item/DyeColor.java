// Stand-in for Minecraft's DyeColor: only the members Fenvilia uses.
package net.minecraft.world.item;

public class DyeColor {
}
