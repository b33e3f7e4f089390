// Stand-in for Minecraft's ServerRecipeBook: only the members Fenvilia uses.
package net.minecraft.stats;

/** The recipes a player has unlocked. */
public class ServerRecipeBook {
    private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> known = new java.util.LinkedHashSet<>();

    public boolean contains(net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipe) {
        return known.contains(recipe);
    }

    public void add(net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipe) {
        known.add(recipe);
    }
}
