// Stand-in for Minecraft's Inventory: only the members Fenvilia uses.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 item slots: 0 to 8 the hotbar, 9 to 35 the main inventory. */
public class Inventory implements Container {
    /** How often the inventory reported a change; menus compare it to notice changes. */
    private int timesChanged;

    public int getTimesChanged() {
        return timesChanged;
    }

    /**
     * Removes up to {@code maxCount} items that pass {@code filter} from this inventory (its 36
     * slots, then the worn armour and the offhand), then from
     * {@code craftSlots}; a negative count removes every such item, and 0 only counts them. Returns
     * how many items were removed (or counted).
     */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> filter, int maxCount,
            net.minecraft.world.Container craftSlots) {
        int total = clearOrCount(this, filter, maxCount, 0);
        // The game's inventory goes on past the 36 slots into the worn armour and the offhand.
        for (var slot : java.util.List.of(net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.OFFHAND)) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty() || !filter.test(stack)) continue;
            int take = maxCount == 0 ? 0 : maxCount < 0 ? stack.getCount() : Math.min(maxCount - total, stack.getCount());
            total += maxCount == 0 ? stack.getCount() : take;
            stack.shrink(take);
        }
        return craftSlots == null ? total : clearOrCount(craftSlots, filter, maxCount, total);
    }

    private static int clearOrCount(net.minecraft.world.Container container, java.util.function.Predicate<ItemStack> filter,
            int maxCount, int done) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || !filter.test(stack)) continue;
            if (maxCount == 0) {
                done += stack.getCount();
                continue;
            }
            int take = maxCount < 0 ? stack.getCount() : Math.min(maxCount - done, stack.getCount());
            if (take <= 0) break;
            stack.shrink(take);
            if (stack.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            done += take;
        }
        return done;
    }

    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) selected = slot;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        // Only the 36 item slots count; Minecraft's inventory also spans the armour and off-hand
        // slots.
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.copyWithCount(Math.min(amount, stack.getCount()));
        stack.shrink(taken.getCount());
        if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (!stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        // Armour and off hand stay; Minecraft clears them too.
        items.clear();
    }

    /**
     * Moves as much of {@code stack} as fits into matching stacks first, then into empty slots;
     * {@code stack} keeps what did not fit. True when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Minecraft tops up the selected slot and the off hand before other stacks.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(held) - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                items.set(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack, dropping at the player's feet what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (add(stack) || stack.isEmpty()) return;
        player.level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
        stack.setCount(0);
    }
}
