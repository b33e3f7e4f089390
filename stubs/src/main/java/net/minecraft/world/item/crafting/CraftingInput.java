// Stand-in for Minecraft's CraftingInput: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks of a crafting grid, row by row, trimmed to the rows and columns that hold anything. */
public final class CraftingInput {
    /** The empty grid. */
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** The trimmed grid of a {@code width} by {@code height} grid of stacks. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        return ofPositioned(width, height, items).input();
    }

    /** The trimmed grid with its offset from the top-left corner of the full grid. */
    public static Positioned ofPositioned(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.get(x + y * width).isEmpty()) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return new Positioned(EMPTY, 0, 0);
        int trimmedWidth = right - left + 1, trimmedHeight = bottom - top + 1;
        List<ItemStack> trimmed = new ArrayList<>(trimmedWidth * trimmedHeight);
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        return new Positioned(new CraftingInput(trimmedWidth, trimmedHeight, trimmed), left, top);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int size() {
        return items.size();
    }

    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    public List<ItemStack> items() {
        return items;
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    /** A trimmed grid and where it sat in the full grid. */
    public record Positioned(CraftingInput input, int left, int top) {
    }
}
