/*
 * A crafting recipe that carries no data of its own: its codec and stream codec write nothing and
 * always rebuild a fresh recipe. carrier checks the grid and locates the single arrow quiver;
 * matches and assemble both rely on it. assemble sorts the dyes by row relative to the quiver and
 * mixes each group into that part's current color. Rim and strap results go into the TRIM
 * component and the body result into the dyed color component.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Dyes a quiver: dyes in the rows above the quiver color its rim, dyes in its own row color its body,
 *  and dyes in the rows below color its straps. */
public final class QuiverDyeRecipe extends CustomRecipe {
    private static final DeferredRegister<RecipeSerializer<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");
    private static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<QuiverDyeRecipe>> TYPE =
            TYPES.register("quiver_dye", () -> new RecipeSerializer<>(MapCodec.unit(QuiverDyeRecipe::new),
                    StreamCodec.of((RegistryFriendlyByteBuf buffer, QuiverDyeRecipe recipe) -> {},
                            (RegistryFriendlyByteBuf buffer) -> new QuiverDyeRecipe())));

    public static void register(net.neoforged.bus.api.IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Returns the quiver's index only when the grid holds exactly one arrow quiver, at least one
     * dye and nothing else; otherwise it returns -1. Belts are not dye targets, since only
     * Quiver.ITEM is matched here.
     */
    private static int carrier(CraftingInput input) {
        int slot = -1, dyes = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            else if (stack.is(Quiver.ITEM.get())) {
                if (slot >= 0) return -1;
                slot = i;
            } else if (stack.has(DataComponents.DYE)) dyes++;
            else return -1;
        }
        return dyes > 0 ? slot : -1;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return carrier(input) >= 0;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        int slot = carrier(input);
        if (slot < 0) return ItemStack.EMPTY;
        // The result is a single copy, so the grid's quiver stack is not changed.
        ItemStack result = input.getItem(slot).copyWithCount(1);
        Quiver.TrimColors trim = result.getOrDefault(Quiver.TRIM, Quiver.TrimColors.DEFAULT);
        int rim = trim.rim(), straps = trim.straps();
        // part -1 gathers dyes in rows above the quiver, 0 those in its row and 1 those below. The
        // rows come from i / width: in a 3-wide grid with the quiver at index 4 (row 1), a dye at
        // index 1 is in row 0 and compares as -1, so it colors the rim.
        for (int part = -1; part <= 1; part++) {
            ArrayList<DyeColor> dyes = new ArrayList<>();
            for (int i = 0; i < input.size(); i++)
                if (input.getItem(i).has(DataComponents.DYE)
                        && Integer.compare(i / input.width(), slot / input.width()) == part)
                    dyes.add(input.getItem(i).get(DataComponents.DYE));
            if (dyes.isEmpty()) continue;
            // A stored -1 passes null to applyDyes, so the trim part starts from no color instead
            // of mixing with a previous one.
            int old = part < 0 ? rim : straps;
            DyedItemColor color = DyedItemColor.applyDyes(part == 0 ? result.get(DataComponents.DYED_COLOR)
                    : old < 0 ? null : new DyedItemColor(old), dyes);
            // Only the low 24 bits are kept, which keeps the value inside the 0..0xFFFFFF range
            // that the TrimColors codec allows.
            if (part < 0) rim = color.rgb() & 0xFFFFFF;
            else if (part > 0) straps = color.rgb() & 0xFFFFFF;
            else result.set(DataComponents.DYED_COLOR, color);
        }
        // TRIM is always written; parts without dyes keep their earlier value, including -1.
        result.set(Quiver.TRIM, new Quiver.TrimColors(rim, straps));
        return result;
    }

    @Override
    public RecipeSerializer<QuiverDyeRecipe> getSerializer() {
        return TYPE.get();
    }
}
