// Stand-in for Minecraft's BundleContents (the items in a bundle): only the members Fenvilia uses.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The items inside a bundle. */
public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
