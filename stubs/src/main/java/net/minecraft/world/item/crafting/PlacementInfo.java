// Stand-in for Minecraft's PlacementInfo: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/** A recipe's ingredients and, for each grid slot, which ingredient goes there (-1 for none). */
public final class PlacementInfo {
    /** A recipe that cannot be placed in a grid. */
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), IntList.of());

    private final List<Ingredient> ingredients;
    private final IntList slotsToIngredientIndex;

    private PlacementInfo(List<Ingredient> ingredients, IntList slotsToIngredientIndex) {
        this.ingredients = ingredients;
        this.slotsToIngredientIndex = slotsToIngredientIndex;
    }

    /** One ingredient per slot, in order. */
    public static PlacementInfo create(List<Ingredient> ingredients) {
        IntList slots = new IntArrayList();
        for (int i = 0; i < ingredients.size(); i++) slots.add(i);
        return new PlacementInfo(List.copyOf(ingredients), slots);
    }

    /** Slots that may be empty; the present ingredients are numbered in order. */
    public static PlacementInfo createFromOptionals(List<Optional<Ingredient>> slots) {
        List<Ingredient> ingredients = new java.util.ArrayList<>();
        IntList indices = new IntArrayList();
        for (Optional<Ingredient> slot : slots) {
            if (slot.isPresent()) {
                indices.add(ingredients.size());
                ingredients.add(slot.get());
            } else {
                indices.add(-1);
            }
        }
        return new PlacementInfo(List.copyOf(ingredients), indices);
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public IntList slotsToIngredientIndex() {
        return slotsToIngredientIndex;
    }

    public boolean isImpossibleToPlace() {
        return slotsToIngredientIndex.isEmpty();
    }
}
