// Stand-in for Minecraft's Recipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

/** A recipe over inputs of type {@code T}. */
public interface Recipe<T> {
    /** Any recipe, as an object whose "type" names its serializer. */
    Codec<Recipe<?>> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <O> DataResult<Pair<Recipe<?>, O>> decode(DynamicOps<O> ops, O input) {
            return ops.getMap(input).flatMap(map -> {
                O type = map.get(ops.createString("type"));
                if (type == null) return DataResult.error(() -> "Recipe has no type");
                return ops.getStringValue(type).flatMap(name -> {
                    Identifier id = Identifier.tryParse(name);
                    RecipeSerializer<?> serializer = id == null ? null : Registry.forKey(Registries.RECIPE_SERIALIZER).getValue(id);
                    if (serializer == null) return DataResult.error(() -> "Unknown recipe type " + name);
                    return ((RecipeSerializer<Recipe<?>>) serializer).codec().decode(ops, map).map(recipe -> Pair.of(recipe, input));
                });
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <O> DataResult<O> encode(Recipe<?> recipe, DynamicOps<O> ops, O prefix) {
            RecipeSerializer<Recipe<?>> serializer = (RecipeSerializer<Recipe<?>>) recipe.getSerializer();
            Identifier id = Registry.forKey(Registries.RECIPE_SERIALIZER).getKey(serializer);
            if (id == null) return DataResult.error(() -> "Unregistered recipe serializer");
            return serializer.codec().codec().encodeStart(ops, recipe)
                    .flatMap(body -> ops.mergeToMap(body, Map.of(ops.createString("type"), ops.createString(id.toString()))));
        }
    };

    /** Any recipe: its serializer's id, then the serializer's own encoding. */
    @SuppressWarnings("unchecked")
    StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = StreamCodec.of((buffer, recipe) -> {
        RecipeSerializer<Recipe<?>> serializer = (RecipeSerializer<Recipe<?>>) recipe.getSerializer();
        // The serializer goes over the wire as its full identifier in this stub, where the game
        // writes its numeric registry id, before the serializer's own encoding.
        buffer.writeIdentifier(Registry.forKey(Registries.RECIPE_SERIALIZER).getKey(serializer));
        serializer.streamCodec().encode(buffer, recipe);
    }, buffer -> {
        Identifier id = buffer.readIdentifier();
        RecipeSerializer<Recipe<?>> serializer = (RecipeSerializer<Recipe<?>>) Registry.forKey(Registries.RECIPE_SERIALIZER).getValue(id);
        if (serializer == null) throw new IllegalStateException("Unknown recipe type " + id);
        return serializer.streamCodec().decode(buffer);
    });

    /** A recipe's key, as its id. */
    Codec<ResourceKey<Recipe<?>>> KEY_CODEC = Identifier.CODEC.xmap(id -> ResourceKey.create(Registries.RECIPE, id), ResourceKey::identifier);

    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();

    RecipeBookCategory recipeBookCategory();

    /** Whether the recipe is made in code rather than shown in the recipe book. */
    default boolean isSpecial() {
        return false;
    }

    default boolean showNotification() {
        return true;
    }

    default String group() {
        return "";
    }

    /** How the recipe book shows the recipe. */
    default List<RecipeDisplay> display() {
        return List.of();
    }
}
