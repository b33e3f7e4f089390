package net.fenvilia.research;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data-driven crafting recipe that wraps an ordinary crafting recipe and leaves given remainders
 * in the grid.
 *
 * <p>The delegate owns ingredient, placement, shape matching and the result. The remainders are
 * listed by input slot, in the order {@link #getRemainingItems} returns them (row by row over the
 * trimmed grid, as the laboratory maps them back): a non-empty entry stays behind in that slot,
 * an empty or missing entry keeps the delegate's own remainder there.</p>
 */
public final class RemainderCraftingRecipe implements CraftingRecipe {
    /**
     * "recipe" holds a full recipe with its own type. "remainders" is required, and its entries
     * may be empty stacks for slots that keep the delegate's remainder.
     */
    private static final MapCodec<RemainderCraftingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Recipe.CODEC.fieldOf("recipe").forGetter(recipe -> recipe.delegate),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("remainders").forGetter(recipe -> recipe.remainders)
    ).apply(instance, RemainderCraftingRecipe::new));
    /**
     * The stream codec encodes the same two fields, in the constructor's argument order.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, RemainderCraftingRecipe> STREAM = StreamCodec.composite(
            Recipe.STREAM_CODEC, recipe -> recipe.delegate,
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), recipe -> recipe.remainders,
            RemainderCraftingRecipe::new);
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RemainderCraftingRecipe>> SERIALIZER =
            SERIALIZERS.register("remainder_crafting", () -> new RecipeSerializer<>(CODEC, STREAM));

    /** The wrapped crafting recipe. */
    public final CraftingRecipe delegate;
    /** The remainder left in each input slot; empty entries keep the delegate's remainder. */
    public final List<ItemStack> remainders;

    /**
     * @param delegate   the wrapped recipe; it must be a crafting recipe
     * @param remainders the remainders by input slot
     */
    public RemainderCraftingRecipe(final Recipe<?> delegate, final List<ItemStack> remainders) {
        // Recipe.CODEC and STREAM_CODEC decode any recipe type, so non-crafting delegates are
        // rejected here rather than at matching time.
        if (!(delegate instanceof CraftingRecipe crafting)) {
            // Thrown while the recipe is being decoded, so a non-crafting delegate fails this
            // recipe at load time.
            throw new IllegalArgumentException("Remainder crafting requires a crafting recipe");
        }
        this.delegate = crafting;
        // Stored as copies so nothing outside changes the recipe's remainders. The returned list
        // is also unmodifiable.
        this.remainders = remainders.stream().map(ItemStack::copy).toList();
    }

    /** Registers the serializer; it must be attached to the mod bus before registry events fire. */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matching and the result come from the delegate alone; the remainders never affect them.
        return delegate.matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return delegate.assemble(input);
    }

    /** The delegate's remainders, with each given remainder put in its slot instead. */
    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // The delegate's list is sized to the input, one entry per slot.
        NonNullList<ItemStack> result = delegate.getRemainingItems(input);
        // Lists of different lengths are allowed. Extra remainders beyond the grid are ignored,
        // and a shorter list leaves the delegate's remainders in the remaining slots.
        for (int i = 0; i < Math.min(result.size(), remainders.size()); i++) {
            // A remainder is only left where an ingredient was taken.
            if (!remainders.get(i).isEmpty() && !input.getItem(i).isEmpty()) result.set(i, remainders.get(i).copy());
        }
        return result;
    }

    @Override
    public RecipeSerializer<RemainderCraftingRecipe> getSerializer() {
        return SERIALIZER.get();
    }

    /**
     * Placement and recipe book category are the delegate's, so the recipe book places this recipe
     * exactly like the wrapped one.
     */
    public PlacementInfo placementInfo() {
        return delegate.placementInfo();
    }

    public RecipeBookCategory recipeBookCategory() {
        return delegate.recipeBookCategory();
    }

    /** The wrapped recipe's display: the same grid and result. */
    @Override
    public List<RecipeDisplay> display() {
        return delegate.display();
    }
}
