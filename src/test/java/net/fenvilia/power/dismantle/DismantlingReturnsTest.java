/*
 * Checks DismantlingRecipes.returnsFor, which scales each recipe ingredient's count by the
 * fraction of durability the item has left.
 */
package net.fenvilia.power.dismantle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** What dismantling gives back for a worn item: its recipe's ingredients scaled by durability left. */
class DismantlingReturnsTest {
    @Test
    void returnsScaleWithDurabilityRoundedUpAndBrokenItemsGiveNothing() {
        // The game is booted before any ItemStack is built.
        TestGame.boot();
        List<ItemStack> ingredients = List.of(new ItemStack(Items.DIAMOND, 3), new ItemStack(Items.STICK, 1));
        ItemStack worn = new ItemStack(Items.DIAMOND);
        worn.set(DataComponents.MAX_DAMAGE, 100);
        // 75 damage out of 100 leaves 25%: 3 diamonds become 0.75 and 1 stick becomes 0.25, and
        // each is rounded up to 1.
        worn.set(DataComponents.DAMAGE, 75);
        List<ItemStack> back = DismantlingRecipes.returnsFor(ingredients, worn);
        assertEquals(2, back.size());
        assertEquals(1, back.get(0).getCount());
        assertEquals(1, back.get(1).getCount());
        worn.set(DataComponents.DAMAGE, 100);
        // At full damage nothing comes back, not even rounded-up ingredients.
        assertEquals(List.of(), DismantlingRecipes.returnsFor(ingredients, worn));
        // A stick has no MAX_DAMAGE set, so it counts as unworn and returns all 3 diamonds.
        assertEquals(3, DismantlingRecipes.returnsFor(ingredients, new ItemStack(Items.STICK)).get(0).getCount());
    }
}
