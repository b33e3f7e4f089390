// Part of the stand-in host: the game's recipes, loaded from the data, and crafting in a 3x3 grid.
package launcher.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.level.gamerules.GameRules;

/** Recipes as the game loads them, and the crafting table's grid as the player fills it and takes its result. */
final class Crafting {
    private Crafting() {
    }

    /**
     * Loads every recipe of the data, {@code data/<namespace>/recipe/<path>.json}, through the
     * serializer its "type" names; a recipe that can't be read is reported and left out, as the
     * game does.
     */
    static void loadRecipes(MinecraftServer server) throws java.io.IOException, java.net.URISyntaxException {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Map.Entry<Identifier, com.google.gson.JsonElement> entry : GameHost.jsonFiles("data", "recipe").entrySet()) {
            var parsed = Recipe.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, entry.getValue());
            parsed.error().ifPresent(error -> System.err.println("Couldn't parse recipe " + entry.getKey() + ": " + error.message()));
            parsed.result().ifPresent(recipe -> recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, entry.getKey()), recipe)));
        }
        server.getRecipeManager().replaceRecipes(recipes);
    }

    /**
     * Puts each named item ({@code air} for an empty square) from the player's inventory into a
     * 3x3 crafting grid, row by row (the whole stack where the item is named once, else one), and
     * takes the result of the first loaded crafting recipe that matches; what is left in the grid goes back to the player, as closing the
     * crafting table does.
     */
    static void craft(ServerPlayer player, List<String> names) {
        if (names.isEmpty() || names.size() > 9) throw new PlayerInput.Refused("Give one to nine item ids for the 3x3 grid, row by row (air for an empty square)");
        List<ItemStack> items = new ArrayList<>();
        for (String name : names) {
            Identifier id = Identifier.tryParse(name);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new PlayerInput.Refused("Unknown item \"" + name + "\"");
            items.add(new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
        }
        // This menu always stays valid, unlike the game's crafting menu, which closes once the
        // player moves too far from the crafting table.
        AbstractContainerMenu table = new AbstractContainerMenu(null, -1) {
            @Override
            public boolean stillValid(Player p) {
                return true;
            }

            @Override
            public ItemStack quickMoveStack(Player p, int index) {
                // Shift-clicking moves nothing here, unlike the game's crafting menu, which moves
                // the stack between the grid and the inventory.
                return ItemStack.EMPTY;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(table, 3, 3);
        Inventory inventory = player.getInventory();
        for (int square = 0; square < items.size(); square++) {
            if (items.get(square).isEmpty()) continue;
            int slot = find(inventory, items.get(square));
            if (slot < 0) {
                giveBack(player, grid);
                throw new PlayerInput.Refused(player.getName().getString() + " has no " + BuiltInRegistries.ITEM.getKey(items.get(square).getItem()));
            }
            // An item named for one square only goes in as the whole stack, as a player puts it there.
            boolean once = names.stream().filter(names.get(square)::equals).count() == 1;
            grid.setItem(square, inventory.removeItem(slot, once ? inventory.getItem(slot).getCount() : 1));
        }
        var input = grid.asCraftInput();
        var found = player.level().recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, player.level());
        // With the limited-crafting rule, only the recipes the player has unlocked make a result.
        boolean allowed = found.isPresent() && (found.get().value().isSpecial()
                || !player.level().getGameRules().get(GameRules.LIMITED_CRAFTING) || player.getRecipeBook().contains(found.get().id()));
        ItemStack result = allowed ? found.get().value().assemble(input) : ItemStack.EMPTY;
        if (result.isEmpty()) {
            giveBack(player, grid);
            throw new PlayerInput.Refused("No recipe matches that grid");
        }
        RecipeHolder<CraftingRecipe> recipe = found.get();
        // The result container's part: the recipe used is counted and unlocked.
        player.triggerRecipeCrafted(recipe, grid.getItems());
        if (!recipe.value().isSpecial()) player.awardRecipes(List.of(recipe));
        new ResultSlot(player, grid, new SimpleContainer(1), 0, 124, 35).onTake(player, result);
        player.sendSystemMessage(Component.literal("Crafted " + PlayerInput.stack(result) + " (recipe " + recipe.id().identifier() + ")"));
        inventory.placeItemBackInInventory(result);
        giveBack(player, grid);
    }

    /** The first inventory slot holding the item. */
    private static int find(Inventory inventory, ItemStack wanted) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(wanted.getItem())) return slot;
        }
        return -1;
    }

    private static void giveBack(ServerPlayer player, TransientCraftingContainer grid) {
        for (int square = 0; square < grid.getContainerSize(); square++) {
            ItemStack left = grid.removeItemNoUpdate(square);
            if (!left.isEmpty()) player.getInventory().placeItemBackInInventory(left);
        }
    }
}
