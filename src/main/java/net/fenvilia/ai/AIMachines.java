/*
 * Loads machine profiles from JSON files under "ai/machines" on each server data reload and keeps
 * the enabled ones under generated string keys. Those keys map block states to a machine and run
 * single-ingredient cooking or stonecutting recipes through a block's item slots. apply replaces
 * the shared static profile map and clears the per-block WORK cache, AIRecipes and AIStorageIndex,
 * so everything derived from old keys is rebuilt. Callers resolve a block with work, check recipes
 * with variants or valid, then move items inside a transaction with insert followed by extract.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Data-driven machine profiles that match blocks and run single-input cooking or stonecutting recipes. */
public final class AIMachines extends SimpleJsonResourceReloadListener<AIMachines.Profile> {
	/**
	 * A block matches by exact registry id or by block tag, and input and outputs are slot indices
	 * into the machine's item handler.
	 */
	public record Profile(List<Identifier> blocks, List<Identifier> tags, List<Identifier> recipeTypes,
			int input, List<Integer> outputs, boolean enabled) {
		public static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
				Identifier.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(Profile::blocks),
				Identifier.CODEC.listOf().optionalFieldOf("block_tags", List.of()).forGetter(Profile::tags),
				Identifier.CODEC.listOf().fieldOf("recipe_types").forGetter(Profile::recipeTypes),
				Codec.intRange(0, 1023).fieldOf("input_slot").forGetter(Profile::input),
				Codec.intRange(0, 1023).listOf().fieldOf("output_slots").forGetter(Profile::outputs),
				Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Profile::enabled)).apply(i, Profile::new));

		/**
		 * The ranges are checked again here because a Profile can be built without the codec. It
		 * needs 1 to 64 selectors in total, 1 to 16 recipe types, and 1 to 16 output slots that
		 * are distinct and differ from the input, so input 0 with outputs [1, 1] fails because the
		 * set size 1 differs from 2.
		 */
		public Profile {
			blocks = List.copyOf(blocks);
			tags = List.copyOf(tags);
			recipeTypes = List.copyOf(recipeTypes);
			outputs = List.copyOf(outputs);
			if (input < 0 || input > 1023 || outputs.stream().anyMatch(n -> n < 0 || n > 1023)
					|| (blocks.isEmpty() && tags.isEmpty()) || blocks.size() + tags.size() > 64
					|| recipeTypes.isEmpty() || recipeTypes.size() > 16
					|| outputs.isEmpty() || outputs.size() > 16 || outputs.contains(input)
					|| new HashSet<>(outputs).size() != outputs.size())
				throw new IllegalArgumentException("Invalid AI machine selectors or disjoint input/output slots");
		}

		/**
		 * Checks the exact block id first and then each tag, so an empty tag list means only the
		 * listed ids can match.
		 */
		boolean matches(BlockState state) {
			return blocks.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
					|| tags.stream().anyMatch(id -> state.is(TagKey.create(Registries.BLOCK, id)));
		}

		/**
		 * Both the recipe class and its registered type id must pass, so a listed type whose
		 * recipes are neither cooking nor stonecutting is never accepted.
		 */
		boolean accepts(Recipe<?> recipe) {
			return (recipe instanceof AbstractCookingRecipe || recipe instanceof StonecutterRecipe)
					&& recipeTypes.contains(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()));
		}
	}

	private static final Identifier ID = Identifier.parse("fenvilia:ai_machines");
	private static final AIMachines INSTANCE = new AIMachines();
	/**
	 * Replaced as a whole on each reload, so a reader sees either the old or the new map, never a
	 * partly filled one.
	 */
	private static Map<String, Profile> profiles = Map.of();
	/**
	 * Cached per Block, not per state, because profiles match only by block id and block tags; an
	 * empty string is cached for blocks that match nothing.
	 */
	private static final Map<Block, String> WORK = new IdentityHashMap<>();

	private AIMachines() {
		super(Profile.CODEC, FileToIdConverter.json("ai/machines"));
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent e) -> e.addListener(ID, INSTANCE));
	}

	@Override
	protected void apply(Map<Identifier, Profile> loaded, ResourceManager resources,
			ProfilerFiller profiler) {
		var next = new LinkedHashMap<String, Profile>();
		// The TreeMap sorts by id, so the LinkedHashMap order is fixed; this order decides which
		// profile work picks first and the order of variants. Keys have the form machine:<id>@<hex
		// of the profile's hash>, so a profile whose content changes gets a new key.
		new TreeMap<>(loaded).forEach((id, p) -> { if (p.enabled())
			next.put("machine:" + id + "@" + Integer.toHexString(p.hashCode()), p); });
		profiles = Collections.unmodifiableMap(next);
		// Cached machine keys and derived recipe data may refer to keys that no longer exist after
		// the reload.
		WORK.clear();
		AIRecipes.clear();
		AIStorageIndex.invalidate();
	}

	public static Profile profile(String machine) {
		return profiles.get(machine);
	}

	/**
	 * Returns the key of the first matching profile in load order, or the empty string when none
	 * matches.
	 */
	public static String work(BlockState state) {
		return WORK.computeIfAbsent(state.getBlock(),
				b -> profiles.entrySet().stream().filter(e -> e.getValue().matches(state))
						.map(Map.Entry::getKey).findFirst().orElse(""));
	}

	/**
	 * Produces one copy of the source entry per accepting profile, with that profile's key and an
	 * empty fifth field; the list is empty when no profile accepts the recipe.
	 */
	public static List<AIRecipes.Entry> variants(AIRecipes.Entry source) {
		var result = new ArrayList<AIRecipes.Entry>();
		profiles.forEach((id, p) -> { if (p.accepts(source.recipe()))
			result.add(new AIRecipes.Entry(source.id(), source.recipe(), id, "", source.ticks(),
					source.width(), source.height(), source.grid(), source.output())); });
		return result;
	}

	/**
	 * Machines take exactly one input stack, so any other grid size is rejected even if the recipe
	 * type fits.
	 */
	public static boolean valid(AIRecipes.Step step, Recipe<?> recipe) {
		Profile p = profile(step.machine());
		return p != null && p.accepts(recipe) && step.grid().size() == 1;
	}

	/**
	 * Guards every later handler call against slot indices beyond the handler's size and against a
	 * null source.
	 */
	private static boolean slots(AIProductionStores.Source source, Profile p) {
		return source != null && p.input < source.size() && p.outputs.stream().allMatch(n -> n < source.size());
	}

	public static boolean empty(AIProductionStores.Source source, Profile p) {
		return slots(source, p)
				&& source.handler().getAmountAsLong(p.input) == 0
				&& p.outputs.stream().allMatch(n -> source.handler().getAmountAsLong(n) == 0);
	}

	public static boolean insert(AIProductionStores.Source source, Profile p, AIRecipes.Step step,
			TransactionContext tx) {
		// Returns false if fewer items than the stack's count were inserted.
		if (!slots(source, p) || step.grid().size() != 1) return false;
		ItemStack input = step.grid().getFirst();
		return source.handler().insert(p.input, ItemResource.of(input), input.getCount(), tx)
				== input.getCount();
	}

	public static boolean extract(AIProductionStores.Source source, Profile p, AIRecipes.Step step,
			TransactionContext tx) {
		if (!slots(source, p)) return false;
		var item = ItemResource.of(step.result());
		int count = step.result().getCount();
		// Drains the output slots in their listed order, subtracting what each gives; for a result
		// count of 4, slot 1 giving 3 and slot 2 giving 1 reaches 0 and returns true, while any
		// shortfall after the last slot returns false.
		for (int slot : p.outputs)
			if ((count -= source.handler().extract(slot, item, count, tx)) == 0) return true;
		return false;
	}
}
