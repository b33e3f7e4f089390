// Stand-in for Minecraft's DyedItemColor: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
