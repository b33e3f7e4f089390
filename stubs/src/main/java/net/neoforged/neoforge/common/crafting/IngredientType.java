// Stand-in for NeoForge's IngredientType: only the members Fenvilia uses.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.MapCodec;

/** A kind of custom ingredient, known by the codec its ingredients are read and written with. */
public record IngredientType<T extends ICustomIngredient>(MapCodec<T> codec) {
}
