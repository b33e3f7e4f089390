// Stand-in for Minecraft's ItemUseAnimation: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemUseAnimation {
}
