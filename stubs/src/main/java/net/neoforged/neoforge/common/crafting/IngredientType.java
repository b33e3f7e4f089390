// Stand-in for NeoForge's IngredientType: only the members Fenvilia uses.
package net.neoforged.neoforge.common.crafting;

public class IngredientType<T> {
}
