// Stand-in for Minecraft's ItemEnchantments (an item's enchantments and levels): only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import net.minecraft.resources.Identifier;

/** Enchantments on an item, by enchantment id, with their levels. */
public final class ItemEnchantments {
    /** The level of the enchantment on the item; 0 when it is not there. */
    public int getLevel(net.minecraft.core.Holder<Enchantment> enchantment) {
        return enchantment instanceof net.minecraft.core.Holder.Reference<Enchantment> reference ? levels.getOrDefault(reference.key().identifier(), 0) : 0;
    }

    private final Map<Identifier, Integer> levels;

    public ItemEnchantments(Map<Identifier, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }
}
