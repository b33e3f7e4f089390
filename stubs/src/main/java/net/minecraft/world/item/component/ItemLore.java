// Stand-in for Minecraft's ItemLore: only the members Fenvilia uses.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** The extra tooltip lines of an item stack. */
public record ItemLore(List<Component> lines) {
    /** No lines. */
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }
}
