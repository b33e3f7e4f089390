// Stand-in for Minecraft's MenuConstructor: only the members Fenvilia uses.
package net.minecraft.world.inventory;

/** Makes the menu a player opens. */
@FunctionalInterface
public interface MenuConstructor {
    /** The menu with container id {@code id} for {@code player}, whose inventory is {@code inventory}. */
    AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player);
}
