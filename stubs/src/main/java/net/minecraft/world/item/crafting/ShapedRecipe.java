// Stand-in for Minecraft's ShapedRecipe: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients must lie in a pattern, possibly mirrored ("minecraft:crafting_shaped"). */
public class ShapedRecipe implements CraftingRecipe {
    /**
     * The recipe as the data writes it: the rows of a pattern, the ingredient each character
     * stands for (a space is an empty square), and the result.
     */
    static final com.mojang.serialization.MapCodec<ShapedRecipe> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.<Data>mapCodec(i -> i.group(
            com.mojang.serialization.Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern),
            com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Data::key),
            ItemStack.CODEC.fieldOf("result").forGetter(Data::result)
    ).apply(i, Data::new)).flatXmap(Data::recipe, recipe -> com.mojang.serialization.DataResult.success(recipe.data()));

    /**
     * The data's "group", "category" and "show_notification" fields are not read here, so these
     * recipes keep the interface defaults.
     */
    private record Data(List<String> pattern, java.util.Map<String, Ingredient> key, ItemStack result) {
        com.mojang.serialization.DataResult<ShapedRecipe> recipe() {
            int height = pattern.size(), width = pattern.isEmpty() ? 0 : pattern.getFirst().length();
            // The game trims blank outer rows and columns from a pattern, rejects a key that
            // defines the space symbol and rejects key symbols the pattern never uses; this stub
            // does none of these, so blank edges count toward width and height.
            if (width == 0 || width > 3 || height > 3 || pattern.stream().anyMatch(row -> row.length() != width)) {
                return com.mojang.serialization.DataResult.error(() -> "Invalid pattern: rows of one to three squares, all as wide, are needed");
            }
            List<Optional<Ingredient>> squares = new java.util.ArrayList<>();
            for (String row : pattern) {
                for (char c : row.toCharArray()) {
                    Ingredient ingredient = key.get(String.valueOf(c));
                    if (c != ' ' && ingredient == null) return com.mojang.serialization.DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                    squares.add(Optional.ofNullable(ingredient));
                }
            }
            return com.mojang.serialization.DataResult.success(new ShapedRecipe(width, height, squares, result));
        }
    }

    /** The pattern and key as the data writes them, a letter for each square's ingredient. */
    private Data data() {
        List<String> rows = new java.util.ArrayList<>();
        java.util.Map<String, Ingredient> key = new java.util.LinkedHashMap<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> square = pattern.get(x + y * width);
                String symbol = square.isEmpty() ? " " : String.valueOf((char) ('A' + x + y * width));
                square.ifPresent(ingredient -> key.put(symbol, ingredient));
                row.append(symbol);
            }
            rows.add(row.toString());
        }
        return new Data(rows, key, result);
    }

    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> pattern;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> pattern, ItemStack result) {
        this.width = width;
        this.height = height;
        this.pattern = List.copyOf(pattern);
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> wanted = pattern.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (wanted.isPresent() ? !wanted.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<? extends CraftingRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.createFromOptionals(pattern);
    }

    /** The pattern's squares (empty ones show nothing) and the result. */
    @Override
    public List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        return List.of(new net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay(width, height,
                pattern.stream().map(square -> square.map(Ingredient::display).orElseGet(net.minecraft.world.item.crafting.display.SlotDisplay.Empty::new)).toList(),
                new net.minecraft.world.item.crafting.display.SlotDisplay.ItemStackSlotDisplay(net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(result))));
    }
}
