// Stand-in for Minecraft's AbstractContainerMenu: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
