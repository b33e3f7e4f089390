// Stand-in for Minecraft's ResultSlot: only the members Fenvilia uses.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The result slot of a crafting grid. Taking its stack uses up one item of each filled grid slot
 * and leaves there what the matching recipe says remains.
 */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    /** Nothing can be put into the result. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = remainingItems(input);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + positioned.left() + (y + positioned.top()) * craftSlots.getWidth();
                ItemStack item = craftSlots.getItem(slot);
                ItemStack remainder = remaining.get(x + y * input.width());
                if (!item.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    item = craftSlots.getItem(slot);
                }
                if (remainder.isEmpty()) continue;
                if (item.isEmpty()) {
                    craftSlots.setItem(slot, remainder);
                } else if (ItemStack.isSameItemSameComponents(item, remainder)) {
                    remainder.grow(item.getCount());
                    craftSlots.setItem(slot, remainder);
                } else if (!player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            }
        }
        super.onTake(player, stack);
    }

    /** What the first matching crafting recipe leaves in each grid slot; nothing without one. */
    private NonNullList<ItemStack> remainingItems(CraftingInput input) {
        if (player.level() instanceof ServerLevel level) {
            var recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        }
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
