// Stand-in for Minecraft's MenuType: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
