// Stand-in for Minecraft's CraftingContainer: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
    int getWidth();

    int getHeight();

    /** The stacks row by row. */
    java.util.List<net.minecraft.world.item.ItemStack> getItems();

    default net.minecraft.world.item.crafting.CraftingInput asCraftInput() {
        return asPositionedCraftInput().input();
    }

    default net.minecraft.world.item.crafting.CraftingInput.Positioned asPositionedCraftInput() {
        return net.minecraft.world.item.crafting.CraftingInput.ofPositioned(getWidth(), getHeight(), getItems());
    }
}
