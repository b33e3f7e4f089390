// Stand-in for Minecraft's ResultSlot (the result of a crafting grid): the game's result-taking path.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** The slot that shows what the crafting grid makes; taking from it uses up the grid. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    /** Nothing may be put into a result slot. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /**
     * The player took the crafted stack: it counts as crafted, then each stack of the grid loses
     * one item and the recipe's remainders take their place (or go to the player when the slot
     * still holds something else).
     */
    @Override
    public void onTake(Player taker, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = getRemainingItems(input);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + positioned.left() + (y + positioned.top()) * craftSlots.getWidth();
                ItemStack inGrid = craftSlots.getItem(slot);
                ItemStack remainder = remaining.get(x + y * input.width());
                if (!inGrid.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    inGrid = craftSlots.getItem(slot);
                }
                if (remainder.isEmpty()) continue;
                if (inGrid.isEmpty()) {
                    craftSlots.setItem(slot, remainder);
                } else if (ItemStack.isSameItemSameComponents(inGrid, remainder)) {
                    remainder.grow(inGrid.getCount());
                    craftSlots.setItem(slot, remainder);
                } else if (!player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            }
        }
        super.onTake(taker, stack);
    }

    /** The crafted stack counts as made by the player, and NeoForge's {@code ItemCraftedEvent} is posted. */
    protected void checkTakeAchievements(ItemStack stack) {
        // The game's result slot counts only the number of items removed, not the whole stack, and
        // also awards the used recipe to the player; this stub does neither.
        stack.onCraftedBy(player, stack.getCount());
        net.neoforged.neoforge.event.EventHooks.firePlayerCraftingEvent(player, stack, craftSlots);
    }

    /** What the matching recipe leaves in the grid; without one, a copy of the grid. */
    private NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        if (player.level() instanceof ServerLevel level) {
            var recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        }
        NonNullList<ItemStack> copy = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) copy.set(i, input.getItem(i).copy());
        return copy;
    }
}
