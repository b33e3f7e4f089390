// Stand-in for Minecraft's BlockItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
}
