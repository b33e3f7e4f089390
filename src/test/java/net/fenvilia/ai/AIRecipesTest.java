/*
 * Tests the AI's recipe planner. AIRecipes.index(player).resolve turns a name into candidate
 * items. AIRecipes.plan takes a target, an amount and the stacks on hand, and returns steps, the
 * amount produced, what is missing or an error string. requirements totals the raw inputs of a
 * plan. The player helper replaces the server's recipes with two shapeless ones, so every plan
 * depends on those alone.
 */
package net.fenvilia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** The AI's recipe planner: item names the player may use, and multi-step plans over the loaded recipes. */
class AIRecipesTest {
    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:" + path));
    }

    /** A loaded shapeless crafting recipe, shown in the recipe book with its result. */
    static RecipeHolder<?> shapeless(String id, Item result, Item... inputs) {
        var ingredients = java.util.Arrays.stream(inputs).map(Ingredient::of).toList();
        // An anonymous recipe whose serializer is never needed. Its display is one item slot
        // showing the result, which is how the result appears in the recipe book.
        var recipe = new ShapelessRecipe(ingredients, new ItemStack(result)) {
            @Override
            public RecipeSerializer<? extends CraftingRecipe> getSerializer() {
                return null;
            }

            @Override
            public List<RecipeDisplay> display() {
                return List.of(() -> new SlotDisplay.ItemSlotDisplay(result));
            }
        };
        // Keys use the test namespace, which is how the plan's steps are named below.
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("test:" + id)), recipe);
    }

    private static ItemStack stack(String path, int count) {
        return new ItemStack(item(path), count);
    }

    /** A player on a fresh server whose recipes are: key + bullet = electronics; 2 electronics = processor. */
    private static ServerPlayer player() {
        var server = TestGame.server();
        server.getRecipeManager().replaceRecipes(List.of(
                shapeless("electronics", item("advanced_electronics"), item("electronic_key"), item("bullet")),
                shapeless("processor", item("advanced_neural_processor"), item("advanced_electronics"), item("advanced_electronics"))));
        return TestGame.player(server, "P", new ArrayList<>());
    }

    @Test
    void itemNamesResolveByIdPathPluralArticleAndWholeWordSuffix() {
        var index = AIRecipes.index(player());
        // Resolved by full namespace:id.
        assertEquals(List.of(item("bullet")), index.resolve("fenvilia:bullet"));
        // Matching ignores case and accepts the plural "Bullets".
        assertEquals(List.of(item("bullet")), index.resolve("Bullets"));
        // "the" is dropped and the spaces map to the id's underscores.
        assertEquals(List.of(item("electronic_key")), index.resolve("the electronic key"));
        // "electronics" is a whole-word suffix of advanced_electronics.
        assertTrue(index.resolve("electronics").contains(item("advanced_electronics")));
        // "tronics" is only part of a word, so it does not match.
        assertFalse(index.resolve("tronics").contains(item("advanced_electronics")));
    }

    @Test
    void aPlanCraftsIntermediatesFirstAndNamesWhatIsMissing() {
        ServerPlayer player = player();
        // One processor needs 2 electronics, and each needs a key and a bullet, so 2 bullets and 2
        // keys are exactly enough.
        AIRecipes.Plan plan = AIRecipes.plan(player, new ItemStack(item("advanced_neural_processor")), 1,
                List.of(stack("bullet", 2), stack("electronic_key", 2)));
        assertTrue(plan.complete());
        assertEquals(1, plan.produced());
        // Both electronics steps come before the processor step that uses them.
        assertEquals(List.of("test:electronics", "test:electronics", "test:processor"),
                plan.steps().stream().map(step -> step.recipe().identifier().toString()).toList());
        assertEquals(Map.of(ItemResource.of(item("bullet")), 2, ItemResource.of(item("electronic_key")), 2), AIRecipes.requirements(plan));

        AIRecipes.Plan short1 = AIRecipes.plan(player, new ItemStack(item("advanced_neural_processor")), 1,
                List.of(stack("bullet", 1), stack("electronic_key", 2)));
        assertFalse(short1.complete());
        // So the plan is incomplete, short by exactly one bullet.
        assertEquals(Map.of(ItemResource.of(item("bullet")), 1), short1.missing());

        assertEquals("Use an amount from 1 to 4096.",
                AIRecipes.plan(player, new ItemStack(item("bullet")), 0, List.of()).error());
        assertEquals("No supported crafting route was found. Check the available machines and ingredients.",
                AIRecipes.plan(player, new ItemStack(item("ai_chip")), 1, List.of()).error());
    }
}
