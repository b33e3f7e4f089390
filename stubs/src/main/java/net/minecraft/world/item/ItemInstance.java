// Stand-in for Minecraft's ItemInstance: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemInstance {
}
