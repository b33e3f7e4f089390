// Stand-in for Minecraft's ContainerSynchronizer: the server player's end that sends a menu's contents to the client.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Sends a server menu's contents to the client's menu of the same container id. */
@FunctionalInterface
public interface ContainerSynchronizer {
    /** Every slot's stack, the carried stack and each data value, in order. */
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data);
}
