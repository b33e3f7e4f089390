// Stand-in for Minecraft's ArrowItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ArrowItem extends net.minecraft.world.item.Item {
}
