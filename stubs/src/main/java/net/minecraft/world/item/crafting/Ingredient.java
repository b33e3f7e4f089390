// Stand-in for Minecraft's Ingredient: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** What a recipe slot accepts: any of some items, or what a custom ingredient accepts. */
public final class Ingredient implements Predicate<ItemStack> {
    /** Items in data: one item id, or a list of item ids any of which is accepted. */
    private static final com.mojang.serialization.Codec<Ingredient> ITEMS = com.mojang.serialization.Codec.either(
            BuiltInRegistries.ITEM.byNameCodec(), BuiltInRegistries.ITEM.byNameCodec().listOf()).xmap(
            either -> either.map(item -> of(item), items -> of(items.toArray(Item[]::new))),
            ingredient -> ingredient.items.size() == 1 ? com.mojang.datafixers.util.Either.left(ingredient.items.getFirst())
                    : com.mojang.datafixers.util.Either.right(ingredient.items));
    /** NeoForge's key naming a custom ingredient's type. */
    private static final String TYPE_KEY = "neoforge:ingredient_type";
    /**
     * An ingredient in data: items, or a custom ingredient, a map whose {@value #TYPE_KEY} names its
     * type among NeoForge's ingredient types, read with that type's codec.
     */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Ingredient, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            // Items are read only as one id or a list of ids; unlike Minecraft, a "#" item tag is
            // not accepted here, and an empty list is not rejected.
            var map = ops.getMap(input).result().orElse(null);
            T type = map == null ? null : map.get(TYPE_KEY);
            if (type == null) return ITEMS.decode(ops, input);
            return ops.getStringValue(type).flatMap(name -> {
                var id = net.minecraft.resources.Identifier.tryParse(name);
                IngredientType<?> kind = id == null ? null : NeoForgeRegistries.INGREDIENT_TYPES.getValue(id);
                if (kind == null) return com.mojang.serialization.DataResult.error(() -> "Unknown ingredient type " + name);
                return kind.codec().decode(ops, map).map(custom -> com.mojang.datafixers.util.Pair.of(of(custom), input));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<T> encode(Ingredient ingredient, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            if (ingredient.custom == null) return ITEMS.encode(ingredient, ops, prefix);
            var kind = (IngredientType<ICustomIngredient>) ingredient.custom.getType();
            return kind.codec().encode(ingredient.custom, ops, ops.mapBuilder()
                    .add(TYPE_KEY, ops.createString(NeoForgeRegistries.INGREDIENT_TYPES.getKey(kind).toString()))).build(prefix);
        }
    };

    private final List<Item> items;
    private final ICustomIngredient custom;

    private Ingredient(List<Item> items, ICustomIngredient custom) {
        this.items = items;
        this.custom = custom;
    }

    /** Accepts any of the items. */
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).distinct().toList(), null);
    }

    /** Accepts what the custom ingredient accepts. */
    public static Ingredient of(ICustomIngredient custom) {
        return new Ingredient(List.of(), custom);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (custom != null) return custom.test(stack);
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    /** Whether a custom ingredient decides what it accepts. */
    public boolean isCustom() {
        return custom != null;
    }

    /** The items it accepts. */
    @SuppressWarnings("unchecked")
    public Stream<Holder<Item>> items() {
        if (custom != null) return custom.items();
        return items.stream().map(item -> (Holder<Item>) BuiltInRegistries.ITEM.wrapAsHolder(item));
    }

    /** How recipe viewers show it. */
    public SlotDisplay display() {
        if (custom != null) return custom.display();
        return new SlotDisplay.Composite(items.stream().map(item -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(item)).toList());
    }
}
