// Stand-in for Minecraft's DispenserMenu: the menu a dispenser opens, its 3x3 slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A dispenser's nine slots (0 to 8), then the player's inventory and hotbar. */
public class DispenserMenu extends AbstractContainerMenu {
    private final Container dispenser;

    public DispenserMenu(int id, Inventory inventory, Container dispenser) {
        super(MenuType.GENERIC_3x3, id);
        // Unlike Minecraft, no nine-slot size check and no startOpen call on the dispenser.
        this.dispenser = dispenser;
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                addSlot(new Slot(dispenser, column + row * 3, 62 + column * 18, 17 + row * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return dispenser.stillValid(player);
    }

    /** A shift-click moves the stack from the dispenser to the inventory, or from the inventory into the dispenser. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!(index < 9 ? moveItemStackTo(stack, 9, slots.size(), true) : moveItemStackTo(stack, 0, 9, false))) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
