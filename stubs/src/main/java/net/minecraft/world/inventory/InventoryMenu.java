// Stand-in for Minecraft's InventoryMenu (the player's own inventory screen): only the members Fenvilia uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu of a player's own inventory: main rows (slots 0-26) and hotbar (27-35). */
public class InventoryMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);

    /** The 2x2 crafting grid of the player's inventory. */
    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    private final Player owner;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Only slots 0-35 here; Minecraft puts the crafting result, grid and armour at 0-8 and the
        // offhand at 45.
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner;
    }

    /** Shift-click: moves a main-row stack to the hotbar and a hotbar stack to the main rows. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack before = stack.copy();
        boolean moved = index < 27 ? moveItemStackTo(stack, 27, 36, false) : moveItemStackTo(stack, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        slot.setChanged();
        return before;
    }
}
