package net.fenvilia.power.dismantle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.fenvilia.weapon.WeaponComponents;

// Derives each item's recovery route from the crafting recipes themselves, once per recipe manager.
public final class DismantlingRecipes {
    // One way to reduce an item: the recipe that makes it, the grid it was verified with,
    // and the merged ingredients that grid contains.
    public record Route(ResourceKey<Recipe<?>> id, CraftingRecipe recipe, int width, int height,
            List<ItemStack> grid, ItemStack output, List<ItemStack> ingredients) {
    }

    // Everything the small screen needs for one input - the route plus the returns derived
    // from it. `status` is 0 = ready, 1 = empty input, 2 = no route, 3 = not empty inside,
    // 4 = fewer items than the recipe outputs.
    public record Preview(Route route, int required, List<ItemStack> returns, int warnings, int status) {
        public boolean ready() { return status == 0; }
    }

    // Recipe managers are replaced on reload, so a weakly held index rebuilds once per
    // reload and does not keep the previous recipes in memory.
    private static final Map<RecipeManager, Index> CACHE = new WeakHashMap<>();

    private static final class Index {
        final Map<Item, List<Route>> routes = new HashMap<>();

        Index(ServerPlayer p) {
            var context = SlotDisplayContext.fromLevel(p.level());
            for (var holder : p.level().recipeAccess().getRecipes()) {
                // Only plain shaped and shapeless recipes are indexed; subclasses, special
                // recipes, unplaceable ones and those without a display are skipped, because their
                // result cannot be rebuilt from one fixed grid.
                if (!(holder.value() instanceof CraftingRecipe recipe) || holder.value().getClass() != ShapedRecipe.class && holder.value().getClass() != ShapelessRecipe.class
                        || recipe.isSpecial() || recipe.placementInfo().isImpossibleToPlace() || recipe.display().isEmpty()) continue;
                ItemStack output = recipe.display().getFirst().result().resolveForFirstStack(context);
                if (output.isEmpty()) continue;

                int width, height;
                if (recipe instanceof ShapedRecipe shaped) { width = shaped.getWidth(); height = shaped.getHeight(); }
                else {
                    // A shapeless recipe is laid out row by row at most three wide: 5 ingredients
                    // give width 3 and height 2, and 1 gives a 1 by 1 grid.
                    int ingredients = recipe.placementInfo().slotsToIngredientIndex().size();
                    if (ingredients == 0) continue;
                    width = Math.min(3, ingredients); height = (ingredients + width - 1) / width;
                }
                // Only grids that fit the 3 by 3 crafting table are kept.
                if (width < 1 || height < 1 || width > 3 || height > 3) continue;

                // A recipe whose chosen ingredient is the output item itself would hand the
                // item back, so such recipes are skipped.
                var placement = recipe.placementInfo();
                var slots = placement.slotsToIngredientIndex();
                var grid = new ArrayList<ItemStack>();
                boolean usable = true;
                for (int i = 0; i < width * height; i++) {
                    // Slots past the end of the mapping, or mapped to -1, stay empty in the grid.
                    int ingredient = i < slots.size() ? slots.getInt(i) : -1;
                    if (ingredient < 0) { grid.add(ItemStack.EMPTY); continue; }
                    var rule = placement.ingredients().get(ingredient);
                    var candidates = rule.display().resolveForStacks(context).stream()
                            .filter(s -> !s.isEmpty() && rule.test(s))
                            .sorted(Comparator // Most similar identity first, then vanilla, then by id
                                    .<ItemStack>comparingInt(s -> -affinity(output.getItem(), s.getItem()))
                                    .thenComparingInt(s -> BuiltInRegistries.ITEM.getKey(s.getItem())
                                            .getNamespace().equals("minecraft") ? 0 : 1)
                                    .thenComparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()))
                            .toList();
                    // An ingredient with no displayable stack makes the whole recipe unusable, so
                    // no partial grid is stored.
                    if (candidates.isEmpty()) { usable = false; break; }
                    var chosen = candidates.getFirst().copyWithCount(1);
                    if (chosen.is(output.getItem())) { usable = false; break; }
                    grid.add(chosen);
                }
                if (!usable) continue;

                CraftingInput input = CraftingInput.of(width, height, grid);
                // The crafting player is set only around the match, assemble and remainder calls
                // and is always reset in finally, so it never leaks into later crafting.
                CommonHooks.setCraftingPlayer(p);
                try {
                    // The grid must really match, assemble to exactly the displayed output, and
                    // leave no remainders; otherwise dismantling could return a different item or
                    // hide leftovers.
                    if (!recipe.matches(input, p.level())
                            || !ItemStack.matches(output, recipe.assemble(input))
                            || recipe.getRemainingItems(input).stream().anyMatch(s -> !s.isEmpty())) continue;
                } finally { CommonHooks.setCraftingPlayer(null); }

                // Same-item slots merge into one stack, in first-use order.
                var merged = new LinkedHashMap<ItemResource, Integer>();
                // Counts are summed per item, so planks in four slots become one stack of four.
                for (var item : grid) if (!item.isEmpty())
                    merged.merge(ItemResource.of(item), item.getCount(), Integer::sum);

                routes.computeIfAbsent(output.getItem(), i -> new ArrayList<>())
                        .add(new Route(holder.id(), recipe, width, height, List.copyOf(grid), output.copy(),
                                merged.entrySet().stream().map(e -> e.getKey().toStack(e.getValue())).toList()));
            }
            // Among valid routes, prefer the fewest ingredients per output item, then by recipe id.
            routes.values().forEach(list -> list.sort(Comparator.<Route>comparingDouble(route ->
                    (double) route.ingredients().stream().mapToInt(ItemStack::getCount).sum() / route.output().getCount())
                .thenComparing(route -> route.id().identifier().toString())));
        }
    }

    // The length of the common path-segment prefix - iron_sword with iron_ingot scores 1
    // (the same material), with stick 0.
    private static int affinity(Item output, Item ingredient) {
        // Paths are split on underscores, and only equal leading segments count; golden_sword with
        // gold_ingot scores 0.
        String[] a = BuiltInRegistries.ITEM.getKey(output).getPath().split("_");
        String[] b = BuiltInRegistries.ITEM.getKey(ingredient).getPath().split("_");
        int shared = 0;
        while (shared < Math.min(a.length, b.length) && a[shared].equals(b[shared])) shared++;
        return shared;
    }

    /**
     * Dropping every index makes the next preview rebuild from the current recipes.
     */
    public static void clear() { CACHE.clear(); }

    public static Preview preview(ServerPlayer p, ItemStack input) {
        if (input.isEmpty()) return new Preview(null, 0, List.of(), 0, 1);
        // Items that still hold anything are refused before the index is even built.
        if (!empty(input)) return new Preview(null, 0, List.of(), 0, 3);

        // The index is built lazily with the first caller's level and is reused for every player
        // until the recipe manager changes.
        var index = CACHE.computeIfAbsent(p.level().recipeAccess(), r -> new Index(p));
        var routes = index.routes.getOrDefault(input.getItem(), List.of());
        if (routes.isEmpty()) return new Preview(null, 0, List.of(), 0, 2);
        // Only the cheapest route is offered.
        var route = routes.getFirst();

        int warnings = 0;
        // Bit 0x1 marks enchantments that dismantling would lose.
        if (input.isEnchanted()) warnings |= 0x1;
        // Damage and enchantments are removed on both sides so that only other component
        // differences, such as a custom name, set bit 0x2.
        var altered = input.copyWithCount(route.output().getCount());
        altered.remove(DataComponents.DAMAGE);
        altered.remove(DataComponents.ENCHANTMENTS);
        var standard = route.output().copy();
        standard.remove(DataComponents.DAMAGE);
        standard.remove(DataComponents.ENCHANTMENTS);
        if (!ItemStack.isSameItemSameComponents(altered, standard)) warnings |= 0x2;
        // Status 4 is still reported with the full returns; the caller decides whether to refuse.
        return new Preview(route, route.output().getCount(), returnsFor(route.ingredients(), input), warnings,
                input.getCount() < route.output().getCount() ? 4 : 0);
    }

    // Returns scale with the remaining durability, rounded up; undamageable items return everything.
    public static List<ItemStack> returnsFor(List<ItemStack> ingredients, ItemStack input) {
        // An item with 75 of 100 durability left gives 0.75, so 3 ingots return ceil(2.25) = 3 and
        // 1 stick returns 1; the clamp keeps the factor in 0 to 1.
        double fraction = input.isDamageableItem()
                ? Math.clamp((double) (input.getMaxDamage() - input.getDamageValue()) / input.getMaxDamage(), 0, 1) : 1;
        // Stacks that round down to zero are dropped, which only happens when the fraction is 0.
        return ingredients.stream()
                .map(s -> s.copyWithCount((int) Math.ceil(s.getCount() * fraction))).filter(s -> !s.isEmpty()).toList();
    }

    // An item counts as empty only if it carries no opaque data and no component or
    // capability reports any contents.
    public static boolean empty(ItemStack input) {
        // Loot tables, block entity, entity and custom data are opaque, so any of them counts as
        // contents.
        if (input.has(DataComponents.CONTAINER_LOOT) || input.has(DataComponents.BLOCK_ENTITY_DATA)
                || input.has(DataComponents.ENTITY_DATA) || input.has(DataComponents.CUSTOM_DATA)) return false;
        var container = input.get(DataComponents.CONTAINER);
        if (container != null && container.nonEmptyItemCopyStream().findAny().isPresent()) return false;
        var bundle = input.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) return false;
        var charge = input.get(DataComponents.CHARGED_PROJECTILES);
        if (charge != null && !charge.isEmpty()) return false;
        var bees = input.get(DataComponents.BEES);
        if (bees != null && !bees.bees().isEmpty()) return false;
        // A loaded weapon still holds rounds.
        if (input.getOrDefault(WeaponComponents.MAGAZINE.get(), WeaponComponents.Magazine.EMPTY).rounds() > 0) return false;
        // The capability is read from a copy, so probing it cannot change the player's stack.
        var access = ItemAccess.forStack(input.copy());
        var items = access.getCapability(Capabilities.Item.ITEM);
        if (items != null) for (int i = 0; i < items.size(); i++) {
            if (items.getAmountAsLong(i) > 0) return false;
        }
        // Fluid handlers are checked separately from item handlers.
        var fluids = access.getCapability(Capabilities.Fluid.ITEM);
        if (fluids != null) for (int i = 0; i < fluids.size(); i++) {
            if (fluids.getAmountAsLong(i) > 0) return false;
        }
        return true;
    }

    // Rechecks a route against the current recipe, since a reload can replace or change it.
    public static boolean valid(ServerPlayer p, Route route) {
        var current = p.level().recipeAccess().byKey(route.id());
        // The recipe must be the same object that was indexed; a reload that replaced it
        // invalidates the route even if the id survives.
        if (current.isEmpty() || current.get().value() != route.recipe()) return false;
        // The grid stacks are copied so that matching cannot alter the stored route.
        CraftingInput input = CraftingInput.of(route.width(), route.height(), route.grid().stream().map(ItemStack::copy).toList());
        CommonHooks.setCraftingPlayer(p);
        try {
            return route.recipe().matches(input, p.level())
                    && ItemStack.matches(route.output(), route.recipe().assemble(input))
                    && route.recipe().getRemainingItems(input).stream().allMatch(ItemStack::isEmpty);
        } finally { CommonHooks.setCraftingPlayer(null); }
    }

    private DismantlingRecipes() {
    }
}
