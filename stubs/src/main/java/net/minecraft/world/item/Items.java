// Stand-in for Minecraft's Items: only the members Fenvilia uses.
package net.minecraft.world.item;

public class Items {
}
