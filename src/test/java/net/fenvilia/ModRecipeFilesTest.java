/*
 * Reads the mod's recipe JSON files from the server's resources and decodes them through
 * Recipe.CODEC, as the game would. It checks each file's serializer id, then crafts the Mark V
 * pack and the incendiary fuel on a 3x3 grid. recipe opens fenvilia:recipe/<name>.json and casts
 * the result to CraftingRecipe; grid pads the given stacks to nine. TestGame.server() supplies
 * both the resources and the level passed to matches.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fenvilia.power.exosuit.AssemblyBench;
import net.fenvilia.power.exosuit.AssemblyDefinitions;
import net.fenvilia.power.exosuit.Mark5Suitcase;
import net.fenvilia.power.exosuit.SuitParts;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import org.junit.jupiter.api.Test;

/** The recipe files of the mod's own recipe types, read through their serializers as the game loads them. */
class ModRecipeFilesTest {
    /**
     * Maps a file name to its expected serializer id. incendiary_fuel reads as the shared
     * remainder_crafting type rather than a type of its own.
     */
    private static final Map<String, String> TYPES = Map.of("mark5_pack", "fenvilia:mark5_pack", "octant_dye", "fenvilia:octant_dye",
            "arrow_dye", "fenvilia:arrow_dye", "injection_arrow_load", "fenvilia:injection_arrow_load", "quiver_dye", "fenvilia:quiver_dye",
            "incendiary_fuel", "fenvilia:remainder_crafting");

    private static CraftingRecipe recipe(MinecraftServer server, String name) throws IOException {
        // The reader is closed by try-with-resources even when parsing fails.
        try (Reader reader = server.getResourceManager().openAsReader(Identifier.parse("fenvilia:recipe/" + name + ".json"))) {
            // getOrThrow turns a decode error into an exception, and a decoded recipe that isn't a
            // CraftingRecipe fails on the cast.
            return (CraftingRecipe) Recipe.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
        }
    }

    private static CraftingInput grid(ItemStack... stacks) {
        List<ItemStack> items = new ArrayList<>(List.of(stacks));
        // Pads with empty stacks up to nine; for example, two stacks get seven empties. More than
        // nine would give nCopies a negative count, and it throws.
        items.addAll(Collections.nCopies(9 - stacks.length, ItemStack.EMPTY));
        // The items fill the grid row by row, so the first stack is top-left.
        return CraftingInput.of(3, 3, items);
    }

    @Test
    void eachRecipeFileReadsAsItsTypeAndThePackAndFuelRecipesYieldTheirResults() throws IOException {
        MinecraftServer server = TestGame.server();
        for (var entry : TYPES.entrySet()) {
            // Looks up the decoded recipe's serializer in the serializer registry and compares its
            // key with the expected id.
            assertEquals(Identifier.parse(entry.getValue()), Registry.forKey(Registries.RECIPE_SERIALIZER).getKey(recipe(server, entry.getKey()).getSerializer()));
        }
        List<ItemStack> suit = SuitParts.create(AssemblyDefinitions.MARK5, "Mark V", AssemblyBench.colors(AssemblyDefinitions.MARK5), 0, List.of());
        CraftingRecipe pack = recipe(server, "mark5_pack");
        // The suit's parts are laid on the grid in the order SuitParts.create returns them.
        CraftingInput parts = grid(suit.toArray(ItemStack[]::new));
        assertTrue(pack.matches(parts, server.overworld()));
        assertTrue(Mark5Suitcase.is(pack.assemble(parts)));

        CraftingRecipe fuel = recipe(server, "incendiary_fuel");
        CraftingInput input = grid(new ItemStack(Items.LAVA_BUCKET), new ItemStack(AssemblyDefinitions.item("fenvilia:palladium_nugget")));
        assertTrue(fuel.matches(input, server.overworld()));
        ItemStack result = fuel.assemble(input);
        assertTrue(result.is(AssemblyDefinitions.item("fenvilia:incendiary_fuel")));
        assertEquals(4, result.getCount());
        // The lava bucket sits in the first slot, so the first remaining item must be the empty
        // bucket left behind.
        assertTrue(fuel.getRemainingItems(input).getFirst().is(Items.BUCKET));
    }
}
