// Stand-in for Minecraft's BaseContainerBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a container, with an optional custom name and lock. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
    /** The custom name, or else the container's default name. */
    @Override
    public Component getDisplayName() {
        return name != null ? name : getDefaultName();
    }

    /** The name shown while no custom name is set. */
    protected abstract Component getDefaultName();

    /** The container's menu for a player allowed to open it; null (no menu) otherwise. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(id, inventory) : null;
    }

    /** The container's menu. */
    protected abstract net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inventory);
    private Component name;
    /** The name a key item must carry to open a locked container; empty when unlocked. */
    private String lock = "";

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The stacks, one per slot. */
    protected abstract NonNullList<ItemStack> getItems();

    public Component getCustomName() {
        return name;
    }

    /** Whether a lock is set. */
    public boolean isLocked() {
        return !lock.isEmpty();
    }

    /** Whether the player may open it: unlocked, or holding an item named as the lock. */
    public boolean canOpen(Player player) {
        if (!isLocked()) return true;
        Component held = player.getInventory().getSelectedItem().get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return held != null && held.getString().equals(lock);
    }

    @Override
    public int getContainerSize() {
        return getItems().size();
    }

    @Override
    public boolean isEmpty() {
        return getItems().stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range slots give EMPTY here; Minecraft's list get throws.
        return slot >= 0 && slot < getItems().size() ? getItems().get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) getItems().set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (!stack.isEmpty()) getItems().set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given; Minecraft first caps it to the slot's stack limit.
        getItems().set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.canInteractWithBlock(worldPosition, 4.0);
    }

    /** The contents spill where the block was. */
    @Override
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (level != null) net.minecraft.world.Containers.dropContents(level, pos, this);
    }

    @Override
    public void clearContent() {
        getItems().clear();
    }
}
