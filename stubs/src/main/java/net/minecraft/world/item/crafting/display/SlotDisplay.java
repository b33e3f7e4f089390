// Stand-in for Minecraft's SlotDisplay: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe viewer shows in one slot. */
public interface SlotDisplay {
    /** The stacks it shows. */
    List<ItemStack> resolveForStacks(ContextMap context);

    /** The first stack it shows, or empty. */
    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.getFirst();
    }

    /** Shows nothing. */
    record Empty() implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of();
        }
    }

    /** Shows one of an item. */
    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of(new ItemStack(item));
        }
    }

    /** Shows one stack. */
    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of(stack.create());
        }
    }

    /** Shows what each of several displays shows. */
    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return contents.stream().flatMap(display -> display.resolveForStacks(context).stream()).toList();
        }
    }
}
