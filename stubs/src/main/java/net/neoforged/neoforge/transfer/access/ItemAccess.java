// Stand-in for NeoForge's ItemAccess: only the members Fenvilia uses.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStackResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Access to one item location (a slot, a stack), through which item capabilities read and write. */
public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    int insert(ItemResource resource, int amount, TransactionContext transaction);

    int extract(ItemResource resource, int amount, TransactionContext transaction);

    /**
     * Replaces {@code amount} of the held resource with as many of {@code resource}; all or
     * nothing. Returns the amount exchanged.
     */
    default int exchange(ItemResource resource, int amount, TransactionContext transaction) {
        ItemResource held = getResource();
        if (held.isEmpty() || amount <= 0) return 0;
        try (Transaction nested = Transaction.open(transaction)) {
            if (extract(held, amount, nested) != amount || insert(resource, amount, nested) != amount) return 0;
            nested.commit();
            return amount;
        }
    }

    /** The capability the held item provides for this access, or null. */
    default <T> T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemResource held = getResource();
        return held.isEmpty() ? null : capability.getCapability(held.toStack(getAmount()), this);
    }

    /** Access to one index of a handler, and no other. */
    static ItemAccess forHandlerIndexStrict(ResourceHandler<ItemResource> handler, int index) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return handler.getResource(index);
            }

            @Override
            public int getAmount() {
                return (int) handler.getAmountAsLong(index);
            }

            @Override
            public int insert(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.insert(index, resource, amount, transaction);
            }

            @Override
            public int extract(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.extract(index, resource, amount, transaction);
            }
        };
    }

    /** Access to a slot of a player's inventory. */
    static ItemAccess forPlayerSlot(Player player, int slot) {
        return forHandlerIndexStrict(new ItemStackResourceHandler() {
            @Override
            protected ItemStack getStack() {
                return player.getInventory().getItem(slot);
            }

            @Override
            protected void setStack(ItemStack stack) {
                player.getInventory().setItem(slot, stack);
            }
        }, 0);
    }

    /**
     * Access to a loose stack: changes of count and components are written into that stack
     * object itself.
     */
    static ItemAccess forStack(ItemStack stack) {
        return forHandlerIndexStrict(new ItemStackResourceHandler() {
            @Override
            protected ItemStack getStack() {
                return stack;
            }

            @Override
            protected void setStack(ItemStack replacement) {
                for (var type : stack.getComponents().keySet()) if (!replacement.has(type)) stack.remove(type);
                stack.applyComponents(replacement.getComponents());
                stack.setCount(replacement.isEmpty() ? 0 : replacement.getCount());
            }
        }, 0);
    }
}
