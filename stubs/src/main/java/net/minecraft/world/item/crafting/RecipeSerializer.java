// Stand-in for Minecraft's RecipeSerializer: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a kind of recipe is read from data and sent to clients. */
public record RecipeSerializer<T>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
    /** The game's own shapeless crafting recipes, "minecraft:crafting_shapeless". */
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless",
            new RecipeSerializer<>(ShapelessRecipe.CODEC, ShapelessRecipe.STREAM_CODEC));

    private static <T> RecipeSerializer<T> register(String name, RecipeSerializer<T> serializer) {
        net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER)
                .register(net.minecraft.resources.Identifier.withDefaultNamespace(name), serializer);
        return serializer;
    }
}
