// Stand-in for Minecraft's SingleRecipeInput: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The one input stack of a furnace or stonecutter. */
public record SingleRecipeInput(ItemStack item) {
    public ItemStack getItem(int index) {
        if (index != 0) throw new IllegalArgumentException("No item for index " + index);
        return item;
    }

    public int size() {
        return 1;
    }
}
