/*
 * Defines a data-driven recipe that pairs a serum ID with a wrapped crafting recipe, a batch count
 * and a discovery flag. Matching, assembly and placement pass straight through to the wrapped
 * recipe. The JSON codec and the network stream codec both build instances through the
 * four-argument constructor, so its checks apply to every decoded recipe. The recipe type and
 * serializer live in deferred registers that only take effect once register is called with the mod
 * event bus. hasDiscoveryRecipe lets server code ask whether any loaded recipe marks a serum as
 * discoverable.
 */
package net.fenvilia.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data-driven recipe that ties a serum ID to a wrapped crafting recipe.
 *
 * <p>The delegate recipe owns ingredient, placement, and shape matching.</p>
 */
public final class SynthesisRecipe implements Recipe<CraftingInput> {
    /**
     * batch_count defaults to 1 and discovers_serum defaults to false, matching the shorter
     * constructors. The 1–64 range is checked here at decode time and again in the constructor.
     */
    private static final MapCodec<SynthesisRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("serum").forGetter(recipe -> recipe.serum),
            Recipe.CODEC.fieldOf("recipe").forGetter(recipe -> recipe.delegate),
            Codec.intRange(1, 64).optionalFieldOf("batch_count", 1).forGetter(recipe -> recipe.batchCount),
            Codec.BOOL.optionalFieldOf("discovers_serum", false).forGetter(recipe -> recipe.discoversSerum)
    ).apply(instance, SynthesisRecipe::new));
    /**
     * Fields are written and read in this order. VAR_INT has no range limit, so an out-of-range
     * batch count received here is rejected only by the constructor's check.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, SynthesisRecipe> STREAM = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, recipe -> recipe.serum,
            Recipe.STREAM_CODEC, recipe -> recipe.delegate,
            ByteBufCodecs.VAR_INT, recipe -> recipe.batchCount,
            ByteBufCodecs.BOOL, recipe -> recipe.discoversSerum,
            SynthesisRecipe::new);
    /**
     * Both registers use the "fenvilia" namespace, so the type and serializer register as
     * fenvilia:serum_synthesis.
     */
    private static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "fenvilia");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");

    /**
     * The empty anonymous RecipeType serves only as a unique registry entry that getType returns.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<SynthesisRecipe>> TYPE =
            TYPES.register("serum_synthesis", () -> new RecipeType<>() {});

    /**
     * The serializer reuses the same CODEC and STREAM that define the recipe's data and wire
     * formats.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<SynthesisRecipe>> SERIALIZER =
            SERIALIZERS.register("serum_synthesis", () -> new RecipeSerializer<>(CODEC, STREAM));

    public final String serum;
    public final CraftingRecipe delegate;
    public final int batchCount;
    public final boolean discoversSerum;

    public SynthesisRecipe(final String serum, final Recipe<?> delegate) {
        this(serum, delegate, 1);
    }

    public SynthesisRecipe(final String serum, final Recipe<?> delegate, final int batchCount) {
        this(serum, delegate, batchCount, false);
    }

    public SynthesisRecipe(
            final String serum,
            final Recipe<?> delegate,
            final int batchCount,
            final boolean discoversSerum
    ) {
        // A delegate that is not a CraftingRecipe throws IllegalArgumentException, so a recipe
        // file that wraps another recipe kind fails to decode.
        if (!(delegate instanceof CraftingRecipe crafting)) {
            throw new IllegalArgumentException("Synthesis requires a crafting recipe");
        }
        // This repeats the codec's range so that recipes built in code or read from the network
        // obey the same 1–64 limit.
        if (batchCount < 1 || batchCount > 64) {
            throw new IllegalArgumentException("Invalid synthesis batch count");
        }
        this.serum = serum;
        this.delegate = crafting;
        this.batchCount = batchCount;
        this.discoversSerum = discoversSerum;
    }

    /** Whether any loaded synthesis recipe is marked as discovering this serum. */
    public static boolean hasDiscoveryRecipe(final ServerLevel level, final String serum) {
        // Each call scans every loaded recipe and stops at the first discovering synthesis recipe
        // whose serum equals the argument. A null argument never matches.
        return level.recipeAccess().getRecipes().stream().anyMatch(holder -> {
            Recipe<?> recipe = holder.value();
            return recipe instanceof SynthesisRecipe synthesis
                    && synthesis.discoversSerum && synthesis.serum.equals(serum);
        });
    }

    /** Registers the serum-specific recipe type and serializer. */
    public static void register(IEventBus bus) {
        // TYPE and SERIALIZER only resolve after both registers are attached to the bus.
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return delegate.matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return delegate.assemble(input);
    }

    /**
     * Returning false suppresses the recipe-unlock notification.
     */
    public boolean showNotification() {
        return false;
    }

    public String group() {
        return "";
    }

    public RecipeSerializer<SynthesisRecipe> getSerializer() {
        return SERIALIZER.get();
    }

    @Override
    public RecipeType<SynthesisRecipe> getType() {
        return TYPE.get();
    }

    /**
     * Slot placement comes from the wrapped recipe, but the recipe book category is always
     * CRAFTING_MISC.
     */
    public PlacementInfo placementInfo() {
        return delegate.placementInfo();
    }

    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
