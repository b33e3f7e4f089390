/*
 * Defines a crafting recipe with no stored data that accepts a grid holding exactly one Mark V
 * part per slot and nothing else, and yields Mark5Suitcase.pack of those parts. Both matches and
 * assemble rebuild the part list from the grid.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Packs a complete, compatible set of Mark V parts into a suitcase. */
// @formatter:off
public final class Mark5PackingRecipe extends CustomRecipe {
    private static final DeferredRegister<RecipeSerializer<?>> TYPES = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");
    /**
     * The codec and stream codec carry no fields, since every instance is identical.
     */
    private static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<Mark5PackingRecipe>> TYPE = TYPES.register("mark5_pack", () -> new RecipeSerializer<>(MapCodec.unit(Mark5PackingRecipe::new), StreamCodec.of((buffer, recipe) -> {}, buffer -> new Mark5PackingRecipe())));
    public static void register(IEventBus bus) { TYPES.register(bus); }

    private static List<ItemStack> parts(CraftingInput input) {
        // Rejects grids that are smaller than 3 in both width and height.
        if (input.width() < 3 && input.height() < 3) return List.of();
        List<ItemStack> parts = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
        // Each stack takes the last slot it is valid for; a stack that fits no slot, or a second
        // piece for a slot already taken, rejects the whole grid.
        for (int i = 0; i < input.size(); i++) { ItemStack stack = input.getItem(i); if (stack.isEmpty()) continue; int slot = -1; for (int s = 0; s < 4; s++) if (SuitParts.valid(stack, s, AssemblyDefinitions.MARK5)) slot = s; if (slot < 0 || !parts.get(slot).isEmpty()) return List.of(); parts.set(slot, stack); }
        // An empty list doubles as the no-match result that matches tests for.
        return Mark5Suitcase.complete(parts) ? parts : List.of();
    }
    @Override public boolean matches(CraftingInput input, Level level) { return !parts(input).isEmpty(); }
    @Override public ItemStack assemble(CraftingInput input) { return Mark5Suitcase.pack(parts(input)); }
    @Override public RecipeSerializer<? extends CustomRecipe> getSerializer() { return TYPE.get(); }
}
// @formatter:on
