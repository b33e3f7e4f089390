// Stand-in for Minecraft's ItemContainerContents: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/** The items stored in a container item (a shulker box, ...), slot by slot. */
public final class ItemContainerContents {
    /** Templates of the non-empty slots, in slot order. */
    public Iterable<net.minecraft.world.item.ItemStackTemplate> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(net.minecraft.world.item.ItemStackTemplate::fromNonEmptyStack).toList();
    }

    /** A copy of the stack in the slot, or an empty stack past the stored slots. */
    public net.minecraft.world.item.ItemStack getStackInSlot(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot).copy() : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Puts copies of the stored stacks into the list, slot by slot, as far as the list reaches. */
    public void copyInto(net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> list) {
        for (int i = 0; i < list.size() && i < items.size(); i++) list.set(i, items.get(i).copy());
    }

    public static final ItemContainerContents EMPTY = new ItemContainerContents(java.util.List.of());

    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private ItemContainerContents(java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.items = items.stream().map(net.minecraft.world.item.ItemStack::copy).toList();
    }

    /** Contents holding copies of the given stacks, slot by slot. */
    public static ItemContainerContents fromItems(java.util.List<net.minecraft.world.item.ItemStack> items) {
        // Only an empty list gives EMPTY here; Minecraft's drops trailing empty slots, so a list
        // of only empty stacks also gives EMPTY.
        return items.isEmpty() ? EMPTY : new ItemContainerContents(items);
    }

    /** Copies of every slot, empty ones included. */
    public java.util.stream.Stream<net.minecraft.world.item.ItemStack> allItemsCopyStream() {
        return items.stream().map(net.minecraft.world.item.ItemStack::copy);
    }

    /** Copies of the non-empty slots. */
    public java.util.stream.Stream<net.minecraft.world.item.ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(net.minecraft.world.item.ItemStack::copy);
    }

    /** A copy of the first stored stack, or an empty stack. */
    public net.minecraft.world.item.ItemStack copyOne() {
        return items.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : items.getFirst().copy();
    }
}
