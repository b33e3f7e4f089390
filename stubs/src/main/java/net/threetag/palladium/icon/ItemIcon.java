// Stand-in for Palladium's ItemIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** An icon showing an item, or a templated stack. */
public class ItemIcon implements Icon {
    private final Item item;
    private final ItemStackTemplate template;

    public ItemIcon(Item item) {
        this.item = item;
        this.template = null;
    }

    public ItemIcon(ItemStackTemplate template) {
        this.item = null;
        this.template = template;
    }
}
