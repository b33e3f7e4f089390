/*
 * Finds the tier of the module in a chest, read as its 1-based position in a list of item ids.
 */
package net.fenvilia.power.exosuit;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.ItemContainerContents;

final class ModuleTiers {
    /**
     * Returns 0 when no listed item is present, when more than one is, or when a match has a count
     * other than 1. Example: ids [a, b] with a single b returns 2.
     */
    static int single(ItemStack chest, List<Identifier> ids) {
        int selected = 0;
        for (ItemStackTemplate template : chest.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).nonEmptyItems()) {
            int tier = ids.indexOf(BuiltInRegistries.ITEM.getKey(template.typeHolder().value())) + 1;
            if (tier <= 0) continue;
            if (selected != 0 || template.count() != 1) return 0;
            selected = tier;
        }
        return selected;
    }

    private ModuleTiers() {}
}
