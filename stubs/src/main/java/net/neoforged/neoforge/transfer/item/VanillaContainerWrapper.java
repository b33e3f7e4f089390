// Stand-in for NeoForge's VanillaContainerWrapper: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A container's slots as a resource handler; changes are written at once and undone if the transaction fails. */
public final class VanillaContainerWrapper extends SnapshotJournal<List<ItemStack>> implements ResourceHandler<ItemResource> {
    private final Container container;

    private VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    protected List<ItemStack> createSnapshot() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) stacks.add(container.getItem(i).copy());
        return stacks;
    }

    @Override
    protected void revertToSnapshot(List<ItemStack> snapshot) {
        for (int i = 0; i < snapshot.size(); i++) container.setItem(i, snapshot.get(i));
    }

    @Override
    protected void onRootCommit(List<ItemStack> originalState) {
        container.setChanged();
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource, a negative amount or an index outside the container just gives 0
        // here, where NeoForge's resource handlers reject such arguments with an exception; the
        // same holds for extract below.
        if (resource.isEmpty() || amount <= 0 || index < 0 || index >= size()) return 0;
        ItemStack current = container.getItem(index);
        if (!current.isEmpty() && !resource.matches(current)) return 0;
        if (current.isEmpty() && !container.canPlaceItem(index, resource.toStack())) return 0;
        int held = current.getCount();
        int inserted = Math.min(amount, container.getMaxStackSize(resource.toStack()) - held);
        if (inserted <= 0) return 0;
        updateSnapshots(transaction);
        container.setItem(index, resource.toStack(held + inserted));
        return inserted;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || index < 0 || index >= size()) return 0;
        ItemStack current = container.getItem(index);
        if (current.isEmpty() || !resource.matches(current)) return 0;
        int extracted = Math.min(amount, current.getCount());
        updateSnapshots(transaction);
        container.setItem(index, extracted == current.getCount() ? ItemStack.EMPTY : resource.toStack(current.getCount() - extracted));
        return extracted;
    }
}
