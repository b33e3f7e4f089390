/*
 * Recolours a stack of special arrows in the crafting grid. The grid must hold one tagged arrow
 * stack and at least one dye. Each dye recolours the tip, shaft or fletching depending on its row
 * relative to the arrow. arrowSlot validates the grid and is shared by matches, assemble and
 * consumeBatch, so all three accept the same layouts. assemble outputs the whole batch at once,
 * then consumeBatch takes all but one of those arrows from the input and leaves the grid to remove
 * the last. The serializer holds no fields, and register must attach the deferred register to a
 * bus before getSerializer can resolve TYPE.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Dyes the tip, shaft or fletching of a dyeable arrow with the dyes placed around it in the grid. */
public final class ArrowDyeRecipe extends CustomRecipe {
    public static final TagKey<Item> DYEABLE = TagKey.create(Registries.ITEM,
            Identifier.parse("fenvilia:dyeable_arrows"));
    /**
     * Serializer entries are only queued here and become live once register attaches them to the
     * bus it is given.
     */
    private static final DeferredRegister<RecipeSerializer<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");
    /**
     * The recipe has no settings, so the map codec builds a fresh instance from nothing, and the
     * stream codec writes no bytes and reads back a new recipe.
     */
    private static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ArrowDyeRecipe>> TYPE =
            TYPES.register("arrow_dye", () -> new RecipeSerializer<>(
                    MapCodec.unit(ArrowDyeRecipe::new),
                    StreamCodec.<RegistryFriendlyByteBuf, ArrowDyeRecipe>of((buffer, recipe) -> {}, buffer -> new ArrowDyeRecipe())));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Returns the arrow's slot index, or -1 when the grid is unusable: a second arrow, any item
     * that is neither the arrow nor a dye, no arrow, no dye, or an arrow whose profile has no item
     * model.
     */
    private static int arrowSlot(CraftingInput input) {
        int result = -1;
        int dyes = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof SpecialArrows.Ammo && stack.is(DYEABLE)) {
                // A second dyeable arrow makes the grid ambiguous, so the whole grid is refused.
                if (result >= 0) return -1;
                result = i;
            } else if (stack.has(DataComponents.DYE)) {
                dyes++;
            } else {
                return -1;
            }
        }
        if (result < 0 || dyes == 0) return -1;
        ArrowProfile profile = input.getItem(result).getOrDefault(SpecialArrows.PROFILE, ArrowProfile.DEFAULT);
        // Arrows without an item model, including those on the default profile, cannot be dyed.
        return profile.visual().itemModel().isPresent() ? result : -1;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return arrowSlot(input) >= 0;
    }

    /**
     * Crafts the whole stack, capped at 64 and at the item's stack limit; for example 10 arrows
     * with a limit of 64 give 10, and 16 arrows with a limit of 16 give 16.
     */
    private static int batchSize(ItemStack arrows) {
        return Math.min(64, Math.min(arrows.getCount(), arrows.getMaxStackSize()));
    }

    /** Takes the rest of the crafted batch from the arrow stack; the grid removes the last arrow itself. */
    public static void consumeBatch(CraftingContainer grid) {
        CraftingInput input = grid.asCraftInput();
        int slot = arrowSlot(input);
        if (slot < 0) return;
        ItemStack arrows = input.getItem(slot);
        // With a batch of 10 this removes 9, and the grid's usual single-item removal takes the
        // tenth; if the grid no longer matches, nothing is taken.
        arrows.shrink(batchSize(arrows) - 1);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        int slot = arrowSlot(input);
        if (slot < 0) return ItemStack.EMPTY;
        ItemStack arrows = input.getItem(slot);
        // The copy keeps the arrow's other components, so only the profile colours change.
        ItemStack result = arrows.copyWithCount(batchSize(arrows));
        ArrowProfile profile = result.getOrDefault(SpecialArrows.PROFILE, ArrowProfile.DEFAULT);
        var colors = profile.visual().colors();
        // Part 0 is the tip, 1 the shaft and 2 the fletching, matching ArrowProfile.Colors.part
        // and with.
        for (int part = 0; part < 3; part++) {
            ArrayList<DyeColor> dyes = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                if (!input.getItem(i).has(DataComponents.DYE)) continue;
                // Dyes above the arrow's row colour the tip, in its row the shaft, below it the fletching.
                int selected = Integer.compare(i / input.width(), slot / input.width()) + 1;
                // In a 3-wide grid with the arrow in slot 4 (row 1), a dye in slot 1 gives
                // compare(0, 1) + 1 = 0, the tip, and a dye in slot 7 gives 2, the fletching.
                if (selected == part) dyes.add(input.getItem(i).get(DataComponents.DYE));
            }
            if (dyes.isEmpty()) continue;
            // -1 marks an undyed part, so mixing then starts from the dyes alone rather than from
            // a stored colour.
            int old = colors.part(part);
            // Profile colours are RGB only, so drop the alpha byte.
            colors = colors.with(part,
                    DyedItemColor.applyDyes(old < 0 ? null : new DyedItemColor(old), dyes).rgb() & 0xffffff);
        }
        // The new profile is set only on the copy, so the input stack keeps its old colours until
        // consumeBatch shrinks it.
        result.set(SpecialArrows.PROFILE, profile.withVisual(profile.visual().withColors(colors)));
        return result;
    }

    @Override
    public RecipeSerializer<ArrowDyeRecipe> getSerializer() {
        return TYPE.get();
    }
}
