// Stand-in for NeoForge's ICustomIngredient: only the members Fenvilia uses.
package net.neoforged.neoforge.common.crafting;

public interface ICustomIngredient {
}
