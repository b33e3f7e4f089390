// Stand-in for NeoForge's ItemCapability: only the members Fenvilia uses.
package net.neoforged.neoforge.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A capability items may provide, with the providers registered for each item. */
public final class ItemCapability<T, C> {
    private final Identifier name;
    final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new IdentityHashMap<>();

    ItemCapability(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    /** The capability the stack's item provides, or null. */
    public T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
