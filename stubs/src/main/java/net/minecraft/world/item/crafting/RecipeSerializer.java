// Stand-in for Minecraft's RecipeSerializer: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a kind of recipe is read from data and sent to clients. */
public record RecipeSerializer<T>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
    /** The game's shaped crafting recipes. */
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    /** The game's shapeless crafting recipes. */
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);

    /** Registers one of the game's serializers; its recipes travel as their data does. */
    private static <T> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        // Recipes travel as JSON text in this stub, unlike Minecraft, whose serializers write each
        // field in binary.
        RecipeSerializer<T> serializer = new RecipeSerializer<>(codec, StreamCodec.of(
                (buffer, recipe) -> buffer.writeUtf(codec.codec().encodeStart(com.mojang.serialization.JsonOps.INSTANCE, recipe).getOrThrow().toString(), Integer.MAX_VALUE),
                buffer -> codec.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(buffer.readUtf(Integer.MAX_VALUE))).getOrThrow()));
        net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER)
                .register(net.minecraft.resources.Identifier.withDefaultNamespace(name), serializer);
        return serializer;
    }
}
