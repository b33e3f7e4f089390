// Stand-in for Minecraft's ItemLore: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class ItemLore {
}
