// Stand-in for NeoForge's ItemStackResourceHandler: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A one-index handler over a single stack read through {@link #getStack()} and written through
 * {@link #setStack(ItemStack)}; changes are written at once and undone if the transaction fails.
 */
public abstract class ItemStackResourceHandler extends SnapshotJournal<ItemStack> implements ResourceHandler<ItemResource> {
    protected abstract ItemStack getStack();

    protected abstract void setStack(ItemStack stack);

    @Override
    protected ItemStack createSnapshot() {
        return getStack().copy();
    }

    @Override
    protected void revertToSnapshot(ItemStack snapshot) {
        setStack(snapshot);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public ItemResource getResource(int index) {
        return index == 0 ? ItemResource.of(getStack()) : ItemResource.EMPTY;
    }

    @Override
    public long getAmountAsLong(int index) {
        return index == 0 ? getStack().getCount() : 0;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount gives 0 here instead of the exception NeoForge's
        // resource handlers throw for them.
        if (index != 0 || resource.isEmpty() || amount <= 0) return 0;
        ItemStack current = getStack();
        if (!current.isEmpty() && !resource.equals(ItemResource.of(current))) return 0;
        int held = current.isEmpty() ? 0 : current.getCount();
        int inserted = Math.min(amount, resource.toStack().getMaxStackSize() - held);
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        setStack(resource.toStack(held + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (index != 0 || resource.isEmpty() || amount <= 0) return 0;
        ItemStack current = getStack();
        if (current.isEmpty() || !resource.equals(ItemResource.of(current))) return 0;
        int extracted = Math.min(amount, current.getCount());
        updateSnapshots(transaction);
        setStack(extracted == current.getCount() ? ItemStack.EMPTY : resource.toStack(current.getCount() - extracted));
        return extracted;
    }
}
