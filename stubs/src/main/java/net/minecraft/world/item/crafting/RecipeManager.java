// Stand-in for Minecraft's RecipeManager: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The server's loaded recipes, by key, in load order. */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
    }

    /** Replaces the loaded recipes, as a data reload does. */
    public void replaceRecipes(Collection<RecipeHolder<?>> loaded) {
        recipes.clear();
        for (RecipeHolder<?> holder : loaded) recipes.put(holder.id(), holder);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /** The first recipe of {@code type} that matches {@code input}. */
    @SuppressWarnings("unchecked")
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Unlike Minecraft, an empty input is still tested against every recipe of the type.
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
