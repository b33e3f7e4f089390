/*
 * Pulls one module out of a chest's container as a new stack, either as the only match or as the
 * first match.
 */
package net.fenvilia.power.exosuit;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.ItemContainerContents;

final class ModuleCopies {
    /**
     * Returns EMPTY both when nothing matches and when two or more templates match.
     */
    static ItemStack single(ItemStack chest, Predicate<ItemStackTemplate> unique) {
        ItemStackTemplate selected = null;
        for (ItemStackTemplate template : chest.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).nonEmptyItems()) {
            if (unique.test(template)) {
                if (selected != null) return ItemStack.EMPTY;
                selected = template;
            }
        }
        return selected == null ? ItemStack.EMPTY : selected.create();
    }

    static ItemStack first(ItemStack chest, Predicate<ItemStackTemplate> predicate) {
        for (ItemStackTemplate template : chest.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).nonEmptyItems()) {
            if (predicate.test(template)) return template.create();
        }
        return ItemStack.EMPTY;
    }

    private ModuleCopies() {}
}
