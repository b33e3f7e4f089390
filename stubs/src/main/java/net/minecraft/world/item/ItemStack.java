// Stand-in for Minecraft's ItemStack: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemStack {
}
