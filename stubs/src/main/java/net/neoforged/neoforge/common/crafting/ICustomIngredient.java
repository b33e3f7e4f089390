// Stand-in for NeoForge's ICustomIngredient: only the members Fenvilia uses.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** An ingredient whose matching is decided in code. */
public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** The items it may accept. */
    Stream<Holder<Item>> items();

    /** Whether matching depends on the item alone. */
    boolean isSimple();

    IngredientType<?> getType();

    /** How recipe viewers show it. */
    SlotDisplay display();
}
