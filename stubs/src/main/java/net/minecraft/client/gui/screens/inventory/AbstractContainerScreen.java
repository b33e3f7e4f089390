// Stand-in for Minecraft's AbstractContainerScreen: only the members Fenvilia uses.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
