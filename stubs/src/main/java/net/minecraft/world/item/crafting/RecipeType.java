// Stand-in for Minecraft's RecipeType: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

/** A kind of recipe, by what makes it (the crafting table, a furnace, ...). */
public class RecipeType<T> {
    public static final RecipeType<CraftingRecipe> CRAFTING = register("crafting");

    private static <T> RecipeType<T> register(String name) {
        RecipeType<T> type = new RecipeType<>();
        net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), type);
        return type;
    }

    @Override
    public String toString() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
