// Stand-in for Minecraft's AbstractContainerMenu: only the members Fenvilia uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** A menu: numbered slots over containers, synchronized data and the stack the cursor carries. */
public abstract class AbstractContainerMenu {
    /** Whether a double-click gathering {@code stack} may take from {@code slot}; any slot by default. */
    public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack stack, Slot slot) {
        return true;
    }

    /** Sends every slot, the carried stack and each data value to the client, when the menu has one. */
    public void sendAllDataToRemote() {
        if (synchronizer == null) return;
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : slots) items.add(slot.getItem().copy());
        List<Integer> values = new ArrayList<>();
        for (ContainerData each : data) for (int i = 0; i < each.getCount(); i++) values.add(each.get(i));
        synchronizer.sendInitialData(this, items, carried.copy(), values.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Where the server's menu sends its contents: the player's connection to the client. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** The client's menu takes the stacks and the carried stack the server sent. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        // stateId is ignored here; Minecraft keeps it as the menu's state id.
        for (int i = 0; i < Math.min(items.size(), slots.size()); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
    }

    /** The client's menu takes a data value the server sent; ids run on through each data added. */
    public void setData(int id, int value) {
        for (ContainerData each : data) {
            if (id < each.getCount()) {
                each.set(id, value);
                return;
            }
            id -= each.getCount();
        }
    }
    /**
     * A click on slot {@code slotIndex}: a pickup (button 0 left, 1 right) takes up, puts down or
     * exchanges the carried stack, a quick move sends the stack through quickMoveStack, a swap
     * exchanges it with the player's inventory slot {@code button}; other clicks change nothing here.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // A click outside the window (index -999) is ignored here; Minecraft drops the carried
        // stack on a pickup click there, all of it on a left click and one on a right.
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        if (input == ContainerInput.PICKUP) {
            pickup(slot, button == 0, player);
        } else if (input == ContainerInput.QUICK_MOVE) {
            if (slot.mayPickup(player)) quickMoveStack(player, slotIndex);
        } else if (input == ContainerInput.SWAP) {
            Inventory inventory = player.getInventory();
            if (button < 0 || button >= inventory.getContainerSize()) return;
            ItemStack held = inventory.getItem(button);
            ItemStack inSlot = slot.getItem();
            if (!slot.mayPickup(player) || !held.isEmpty() && !slot.mayPlace(held)) return;
            inventory.setItem(button, inSlot);
            slot.setByPlayer(held);
            if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
        }
    }

    /**
     * A left or right click on the slot: with nothing carried it takes the whole stack (right: half
     * of it); carrying a stack it puts it down (right: one), tops up the same item, or exchanges
     * it with a different one; carrying what the slot refuses, it takes more of the same item.
     */
    private void pickup(Slot slot, boolean left, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
            ItemStack taken = slot.remove(left ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            if (taken.isEmpty()) return;
            carried = taken;
            slot.onTake(player, taken);
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int amount = Math.min(left ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inSlot.getCount());
                if (amount <= 0) return;
                if (inSlot.isEmpty()) slot.setByPlayer(carried.split(amount));
                else {
                    carried.shrink(amount);
                    inSlot.grow(amount);
                    slot.setByPlayer(inSlot);
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack put = carried;
                carried = inSlot;
                slot.setByPlayer(put);
                slot.onTake(player, inSlot);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPickup(player)) {
            ItemStack taken = slot.remove(Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount()));
            if (taken.isEmpty()) return;
            carried.grow(taken.getCount());
            slot.onTake(player, taken);
        }
        slot.setChanged();
    }

    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> data = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Whether the player may keep using this menu. */
    public abstract boolean stillValid(Player player);

    /** Moves the stack of a slot elsewhere (shift-click); returns what was moved, or empty. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Whether the player is still near the block of {@code access} and it still is {@code block}. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((Level level, BlockPos pos) -> level.getBlockState(pos).is(block)
                && player.canInteractWithBlock(pos, 4.0), true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        this.data.add(data);
    }

    /** Adds the player's main inventory (three rows) at the given corner and the hotbar 58 pixels below. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Sends the slots and data to the client (all of them: the stand-in keeps no copy to compare). */
    public void broadcastChanges() {
        sendAllDataToRemote();
    }

    /** A button of the screen was pressed; true when it did something. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** The menu closed: the carried stack goes back to the player. */
    public void removed(Player player) {
        // Always goes back into the inventory here; Minecraft drops it instead when the player is
        // dead or has left.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives every stack of {@code container} back to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /**
     * Moves {@code stack} into slots {@code start} (inclusive) to {@code end} (exclusive), topping
     * up matching stacks first and then filling empty slots, last to first when {@code reverse}.
     * True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
            Slot slot = slots.get(reverse ? end - 1 - i : start + i);
            ItemStack held = slot.getItem();
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held)) {
                int room = slot.getMaxStackSize(held) - held.getCount();
                if (room > 0) {
                    int amount = Math.min(room, stack.getCount());
                    held.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // Fills as many empty slots as the stack needs; Minecraft fills one empty slot and stops.
        for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
            Slot slot = slots.get(reverse ? end - 1 - i : start + i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.set(stack.split(amount));
                moved = true;
            }
        }
        return moved;
    }
}
