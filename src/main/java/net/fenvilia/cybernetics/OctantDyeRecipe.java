/*
 * Defines a special crafting recipe that tints the Octant item's separate colour channels with
 * dyes placed around it in the grid. Both matches and assemble rely on carrier, which accepts only
 * grids holding exactly one Octant, at least one dye and nothing else. For every dye slot,
 * assemble asks channel which part that dye's position relative to the Octant selects. It then
 * mixes each part's dyes into its stored colour and writes the result onto a single copied Octant.
 * The serializer carries no data, since the recipe has no fields.
 */
package net.fenvilia.cybernetics;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Crafting bridge for vanilla dyes; Octant's finish is not the dyed-entity colour. */
public final class OctantDyeRecipe extends CustomRecipe {
    /**
     * Registry key of the Octant item, matched against each grid stack's item key to find the
     * carrier.
     */
    public static final Identifier ITEM = Identifier.parse("fenvilia:operating_system_octant");

    private static final DeferredRegister<RecipeSerializer<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");
    /**
     * The recipe stores no fields, so the map codec is a unit and the stream codec writes nothing
     * and reads back a fresh instance.
     */
    private static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OctantDyeRecipe>> TYPE =
            TYPES.register("octant_dye", () -> new RecipeSerializer<>(MapCodec.unit(OctantDyeRecipe::new),
                    StreamCodec.of((RegistryFriendlyByteBuf buffer, OctantDyeRecipe recipe) -> { },
                            (RegistryFriendlyByteBuf buffer) -> new OctantDyeRecipe())));

    /**
     * Must be given the mod event bus, since getSerializer's TYPE.get() depends on TYPES having
     * been registered.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /** @return carrier slot, or {@code -1} when the Octant does not uniquely exist in a dye grid. */
    private static int carrier(CraftingInput input) {
        int slot = -1;
        int dyes = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // A second Octant makes the grid ambiguous, and any stack that is neither the Octant
            // nor a dye rejects the whole grid.
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(ITEM)) {
                if (slot >= 0) {
                    return -1;
                }
                slot = i;
            } else if (stack.has(DataComponents.DYE)) {
                dyes++;
            } else {
                return -1;
            }
        }
        // An Octant with no dyes, or dyes with no Octant (slot still -1), does not match.
        return dyes > 0 ? slot : -1;
    }

    private static OctantFinish.Channel channel(CraftingInput input, int carrier, int dye) {
        // Only the sign of the column and row offsets from the carrier is kept, with rows counted
        // top-down as slot / width. In a 3x3 grid with the carrier at slot 0, a dye at slot 2
        // gives dx 1, dy 0 and selects CLAW, just as slot 1 would.
        int dx = Integer.compare(dye % input.width(), carrier % input.width());
        int dy = Integer.compare(dye / input.width(), carrier / input.width());
        // Any diagonal offset selects MOUNT; otherwise above is PLATES, below is SPINE, left is
        // JOINTS and right is CLAW. With the carrier at slot 4 of a 3x3 grid, slot 0 gives dx -1,
        // dy -1 so MOUNT, and slot 3 gives dx -1, dy 0 so JOINTS.
        if (dx != 0 && dy != 0) {
            return OctantFinish.Channel.MOUNT;
        }
        if (dy < 0) {
            return OctantFinish.Channel.PLATES;
        }
        if (dy > 0) {
            return OctantFinish.Channel.SPINE;
        }
        return dx < 0 ? OctantFinish.Channel.JOINTS : OctantFinish.Channel.CLAW;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return carrier(input) >= 0;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        int slot = carrier(input);
        if (slot < 0) {
            return ItemStack.EMPTY;
        }
        // Only one Octant is produced, whatever the carrier stack's count, and its existing finish
        // is the starting point for every channel.
        ItemStack result = input.getItem(slot).copyWithCount(1);
        OctantFinish.Colors colors = OctantFinish.read(result);
        for (OctantFinish.Channel part : OctantFinish.Channel.values()) {
            ArrayList<DyeColor> dyes = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                DyeColor dye = input.getItem(i).get(DataComponents.DYE);
                // The carrier slot is skipped, so it is never mixed in even if it carries a dye
                // component itself.
                if (dye != null && i != slot && channel(input, slot, i) == part) {
                    dyes.add(dye);
                }
            }
            if (!dyes.isEmpty()) {
                int old = colors.get(part);
                // An unset channel (-1) mixes from no base colour; the mask drops any bits above
                // 24 so the value passes the range check in Colors.
                colors = colors.with(part, DyedItemColor
                                .applyDyes(old < 0 ? null : new DyedItemColor(old), dyes)
                                .rgb() & 0xFFFFFF);
            }
        }
        result.set(OctantFinish.COMPONENT, colors);
        return result;
    }

    @Override
    public RecipeSerializer<OctantDyeRecipe> getSerializer() {
        return TYPE.get();
    }
}
