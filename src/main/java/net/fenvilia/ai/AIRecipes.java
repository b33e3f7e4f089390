/*
 * Builds a per-recipe-manager index from item names and recipe outputs to recipe entries, then
 * plans how to make an amount of an item by a depth-first search that replays each chosen recipe
 * against a simulated item pool. The search keeps its own stack of Produce and Fill frames, so
 * callers can run it in slices through advance until it is done, while plan runs one slice of
 * 65536 operations. Each round makes the target once from the pool left by the previous round, and
 * rounds repeat until the requested count is reached. Terminal callers set two thread-local values
 * that widen one call to machine routes. requirements then reads a finished plan to list the
 * inputs its own steps do not make.
 */
package net.fenvilia.ai;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.fenvilia.research.ResearchService;
import net.fenvilia.research.SynthesisRecipe;

/** Index crafting, cooking, cutting and synthesis recipes, and plan production by replaying them. */
public final class AIRecipes {
	/**
	 * Upper limit on a requested amount and on the steps one plan may hold; Produce prunes
	 * branches at MAX_STEPS and finish fails a round that exceeds it.
	 */
	public static final int MAX_AMOUNT = 4_096, MAX_STEPS = 2_048;

	/**
	 * One indexed route to an output: grid holds width*height cells in row order, empty where no
	 * ingredient is needed, machine is "craft" for the crafting grid or names a station, and
	 * output already includes the synthesis batch multiplier.
	 */
	public record Entry(ResourceKey<Recipe<?>> id, Recipe<?> recipe, String machine, String serum,
		int ticks, int width, int height, List<Optional<Ingredient>> grid, ItemStack output) {
		public boolean table() { return width > 2 || height > 2; }
	}
	/**
	 * One replayed recipe in a plan: grid holds the one-count stacks placed in each cell, result
	 * and remainders are what the replay yielded.
	 */
	public record Step(ResourceKey<Recipe<?>> recipe, int width, int height, List<ItemStack> grid,
		ItemStack result, List<ItemStack> remainders, String machine, String serum, int ticks) {
		public boolean table() { return width > 2 || height > 2; }
	}
	/**
	 * produced is the total the rounds yield and can exceed requested when a recipe makes several
	 * at once; missing counts inputs the plan assumes will be supplied, and error is empty on
	 * success.
	 */
	public record Plan(ItemStack target, int requested, int produced, List<Step> steps,
		Map<ItemResource, Integer> missing, String error) {
		public boolean complete() { return error.isEmpty() && missing.isEmpty(); }
	}

	/**
	 * Built once per recipe manager by index; the routes to each output are sorted by recipe id,
	 * so the search visits them in a stable order.
	 */
	public static final class Index {
		private final Map<Item, List<Entry>> recipes = new HashMap<>();
		private final Map<String, List<Item>> names = new HashMap<>();
		/**
		 * Keyed by object identity, so equal but distinct Ingredient instances each get their own
		 * cached sample list.
		 */
		private final Map<Ingredient, List<ItemStack>> samples = new IdentityHashMap<>();
		/**
		 * Resolves an ingredient's display to at most 64 one-count stacks that the ingredient
		 * accepts and permitted allows, caching the list for later frames.
		 */
		private List<ItemStack> samples(Ingredient ingredient, ServerPlayer player) {
			return samples.computeIfAbsent(ingredient, i -> i.display()
				.resolveForStacks(SlotDisplayContext.fromLevel(player.level())).stream()
				.filter(s -> !s.isEmpty() && i.test(s) && AIRecipes.permitted(s, i))
				.limit(64).map(s -> s.copyWithCount(1)).toList());
		}

		Index(ServerPlayer player) {
			ContextMap context = SlotDisplayContext.fromLevel(player.level());
			for (Item item : BuiltInRegistries.ITEM) {
				if (item == Items.AIR) continue;
				Identifier id = BuiltInRegistries.ITEM.getKey(item);
				// Each item is filed under its full id, its path and its display name, normalized
				// the same way resolve normalizes queries; an alias shared by several items lists
				// each of them.
				for (String alias : List.of(id.toString(), id.getPath(), new ItemStack(item).getHoverName().getString()))
					names.computeIfAbsent(AIConversations.normalize(alias), k -> new ArrayList<>()).add(item);
			}
			for (RecipeHolder<?> holder : player.level().recipeAccess().getRecipes()) {
				Recipe<?> raw = holder.value();
				SynthesisRecipe synthesis = raw instanceof SynthesisRecipe synth ? synth : null;
				AbstractCookingRecipe cooking = raw instanceof AbstractCookingRecipe c ? c : null;
				StonecutterRecipe cutting = raw instanceof StonecutterRecipe c ? c : null;
				// Synthesis recipes are read through their wrapped crafting recipe, so their grid
				// comes from the delegate's placement.
				CraftingRecipe recipe = raw instanceof CraftingRecipe c ? c : synthesis != null ? synthesis.delegate : null;
				if (recipe == null) {
					// Recipes that are neither crafting, cooking nor stonecutting are left out of
					// the index.
					if (cooking == null && cutting == null) continue;
					List<RecipeDisplay> displays = raw.display();
					if (displays.isEmpty()) continue;
					ItemStack out = displays.getFirst().result().resolveForFirstStack(context);
					Ingredient ingredient = cooking != null ? cooking.input() : cutting.input();
					// Blasting and smoking are tested before the general furnace case because both
					// are cooking recipes too.
					String machine = cooking instanceof BlastingRecipe ? "blast_furnace" :
						cooking instanceof SmokingRecipe ? "smoker" : cooking != null ? "furnace" : "stonecutter";
					// Cooking and cutting become a 1x1 grid with their single input; ticks carries
					// the cooking time, zero for the stonecutter.
					Entry entry = new Entry(holder.id(), raw, machine, "", cooking != null ? cooking.cookingTime() : 0, 1, 1, List.of(Optional.of(ingredient)), out.copy());
					List<Entry> entries = recipes.computeIfAbsent(out.getItem(), k -> new ArrayList<>());
					entries.add(entry);
					// Entries from AIMachines.variants for this entry are filed under the same
					// output.
					entries.addAll(AIMachines.variants(entry));
					continue;
				}
				// Special recipes, unplaceable ones and synthesis recipes that discover a serum
				// are never planned.
				if (recipe.isSpecial() || recipe.placementInfo().isImpossibleToPlace() ||
					synthesis != null && synthesis.discoversSerum) continue;
				List<RecipeDisplay> display = recipe.display();
				if (display.isEmpty()) continue;
				ItemStack output = display.getFirst().result().resolveForFirstStack(context);
				if (output.isEmpty()) continue;
				PlacementInfo placement = recipe.placementInfo();
				IntList slots = placement.slotsToIngredientIndex();
				int width, height;
				if (display.getFirst() instanceof ShapedCraftingRecipeDisplay shaped)
				{ width = shaped.width(); height = shaped.height(); }
				else {
					// Shapeless layouts are packed row by row: up to four ingredients fit a grid
					// at most two wide, more need three columns; for example 3 slots give 2x2, 5
					// slots give 3x2 and 1 slot gives 1x1.
					width = slots.size() <= 4 ? Math.min(2, slots.size()) : 3;
					height = (slots.size() + width - 1) / width;
				}
				// A recipe with no slots ends up with width 0 and is skipped here, as is any
				// layout larger than 3x3.
				if (width < 1 || width > 3 || height > 3 || slots.size() > width * height) continue;
				var grid = new ArrayList<Optional<Ingredient>>();
				for (int n = 0; n < width * height; ++n) {
					// Cells past the placement's slot list, and slots mapped to a negative index,
					// stay empty.
					int ingredient = n < slots.size() ? slots.getInt(n) : -1;
					grid.add(ingredient < 0 ? Optional.empty() : Optional.of(placement.ingredients().get(ingredient)));
				}
				// Synthesis entries keep the SynthesisRecipe itself so assemble can apply
				// batchCount, and their output count is the single-craft count times batchCount.
				recipes.computeIfAbsent(output.getItem(), k -> new ArrayList<>())
					.add(new Entry(holder.id(), synthesis != null ? synthesis : recipe,
						synthesis != null ? "serum_synthesizer" : "craft",
						synthesis != null ? synthesis.serum : "",
						0, width, height, List.copyOf(grid),
						synthesis != null ? output.copyWithCount(output.getCount() * synthesis.batchCount) : output.copy()));
			}
			// Sorting by recipe id string fixes the order among routes to one item, which the
			// search's stable sorts keep for equal estimates.
			recipes.values().forEach(list -> list.sort(Comparator.comparing(e -> e.id.identifier().toString())));
		}

		/** Resolve a phrase to items by registry id, registry path or display name, with article, plural and suffix fallbacks. */
		public List<Item> resolve(String name) {
			// Lookup order is the exact normalized phrase, then without a leading a, an or the,
			// then without a final s, then aliases ending in a space plus the phrase; for example
			// "the iron ingots" loses "the " and then its s to find "iron ingot".
			String normalized = AIConversations.normalize(name);
			List<Item> exact = names.get(normalized);
			if (exact == null) {
				normalized = normalized.replaceFirst("^(?:a|an|the) +", "");
				exact = names.get(normalized);
			}
			// Accept a simple plural only when that exact singular is the whole name.
			String query = normalized;
			if (exact == null && normalized.endsWith("s")) exact = names.get(normalized.substring(0, normalized.length() - 1));
			if (exact != null) return exact.stream().distinct().toList();
			// Suffix matches use the phrase with its article removed but its s kept, and are
			// deduplicated, ordered by registry id and capped at 16 items.
			return names.entrySet().stream()
				.filter(e -> e.getKey().endsWith(" " + query))
				.flatMap(e -> e.getValue().stream()).distinct()
				.sorted(Comparator.comparing(i -> BuiltInRegistries.ITEM.getKey(i).toString()))
				.limit(16).toList();
		}
	}
	/** Machines the current terminal plan may use; an empty set allows all of them. */
	private static final ThreadLocal<Set<String>> WORK = ThreadLocal.withInitial(Set::of);
	/**
	 * Sets the allowed machine names for this thread only and removes them afterwards, so later
	 * plans on the thread fall back to allowing every machine.
	 */
	public static Plan terminalPlan(ServerPlayer player, ItemStack target, int amount,
		List<ItemStack> resources, Set<String> work) {
		WORK.set(work);
		try { return terminalPlan(player, target, amount, resources); }
		finally { WORK.remove(); }
	}

	// Terminal orders may also use machine routes; ordinary plans stay limited to crafting.
	private static final ThreadLocal<Boolean> MACHINES = ThreadLocal.withInitial(() -> false);
	/**
	 * Turns machine routes on for this thread during one plan call; the finally block restores
	 * crafting-only planning even when planning throws.
	 */
	public static Plan terminalPlan(ServerPlayer player, ItemStack target, int amount,
		List<ItemStack> resources) {
		MACHINES.set(true);
		try { return plan(player, target, amount, resources); }
		finally { MACHINES.remove(); }
	}
	// One index per recipe manager; weak keys let old reloads be dropped.
	private static final Map<RecipeManager, Index> INDICES = new WeakHashMap<>();
	/**
	 * Building an index walks every item and recipe, so it is kept until the recipe manager is
	 * replaced or clear is called; a running Search notices either and fails.
	 */
	public static Index index(ServerPlayer player) { return INDICES.computeIfAbsent(player.level().recipeAccess(), k -> new Index(player)); }
	public static void clear() { INDICES.clear(); }

	public static List<ItemStack> inventory(ServerPlayer player) {
		var list = new ArrayList<ItemStack>();
		// Slots 0 to 35 are the main inventory and hotbar; each stack is copied so planning never
		// changes the real inventory.
		for (int n = 0; n < 36; ++n) list.add(player.getInventory().getItem(n).copy());
		return list;
	}
	/** Inventory copy without the amounts reserved by terminal production. */
	public static List<ItemStack> availableInventory(ServerPlayer player) {
		var items = inventory(player);
		for (int n = 0; n < items.size(); ++n)
			items.get(n).shrink(Math.min(items.get(n).getCount(), AITerminalProduction.reservedPlayer(player, n, items.get(n))));
		return items;
	}
	private static boolean protectedItem(ItemStack item) {
		return item.has(DataComponents.CUSTOM_NAME) || item.isEnchanted() || item.isDamaged();
	}
	/** Generic recipe matching must not consume player-distinct items such as named weapons. */
	public static boolean permitted(ItemStack item, Ingredient ingredient) {
		// Plain stacks always pass; a named, enchanted or damaged stack passes only for a custom
		// ingredient that rejects a plain stack of the same item.
		return !protectedItem(item) || ingredient.isCustom() && !ingredient.test(new ItemStack(item.getItem()));
	}
	public static boolean same(ItemStack a, ItemStack b) { return ItemStack.isSameItemSameComponents(a, b); }
	public static int count(List<ItemStack> pool, ItemStack sample) {
		int count = 0;
		for (ItemStack s : pool) if (same(s, sample)) count += s.getCount();
		return count;
	}
	/**
	 * Merges into the first stack with the same item and components, or appends a copy so the
	 * caller's stack is not shared with the pool; empty stacks are ignored.
	 */
	private static void add(List<ItemStack> pool, ItemStack stack) {
		if (stack.isEmpty()) return;
		for (ItemStack old : pool) if (same(old, stack)) { old.grow(stack.getCount()); return; }
		pool.add(stack.copy());
	}
	/**
	 * Takes wanted's count from matching stacks in pool order and drops stacks it empties; when
	 * the pool holds too few it returns false after already taking what it found.
	 */
	private static boolean remove(List<ItemStack> pool, ItemStack wanted) {
		int left = wanted.getCount();
		for (var it = pool.iterator(); it.hasNext(); ) {
			ItemStack s = it.next();
			if (!same(s, wanted)) continue;
			int n = Math.min(left, s.getCount());
			s.shrink(n); left -= n;
			if (s.isEmpty()) it.remove();
			if (left == 0) return true;
		}
		return false;
	}

	/**
	 * Simulated world for one branch: pool is the inventory after the steps so far, and missing
	 * counts units the branch assumed would be supplied because nothing could make them.
	 */
	private static final class State {
		List<ItemStack> pool; List<Step> steps; Map<ItemResource, Integer> missing;
		State(List<ItemStack> pool) { this.pool = new ArrayList<>(); pool.stream().filter(s -> !s.isEmpty()).forEach(s -> this.pool.add(s.copy())); steps = new ArrayList<>(); missing = new LinkedHashMap<>(); }
		/**
		 * Branches copy before changing anything; the constructor copies each pool stack, while
		 * steps and missing become new collections holding the same records and counts.
		 */
		State copy() { var s = new State(pool); s.steps.addAll(steps); s.missing.putAll(missing); return s; }
		/**
		 * Total missing units; the search minimises this first and the number of steps second.
		 */
		long deficit() { return missing.values().stream().mapToLong(Integer::longValue).sum(); }
	}

	/**
	 * Resumable planner: each advance call runs the top frame's step until the plan is done or the
	 * operation or time budget runs out, so long searches can be spread over several calls.
	 */
	public static final class Search {
		private final ServerPlayer player; private final Index index; private final ItemStack target;
		private final int amount; private final boolean machines; private final Set<String> work;
		private final Deque<Frame> stack = new ArrayDeque<>(); private State state;
		private int produced; private Plan result; private long operations; private boolean stopMissing;
		private final Map<ItemResource, Long> estimates = new HashMap<>();

		private Search(ServerPlayer player, ItemStack target, int amount,
			List<ItemStack> resources, boolean machines, Set<String> work) {
			// The target is held as one unit, since each round asks for one craft and counts
			// whatever that craft yields.
			this.player = player; index = AIRecipes.index(player); this.target = target.copyWithCount(1);
			this.amount = amount; this.machines = machines; this.work = Set.copyOf(work); state = new State(resources);
			// An amount out of range finishes the search at once with an error and no frames.
			if (amount < 1 || amount > MAX_AMOUNT) fail("Use an amount from 1 to " + MAX_AMOUNT + ".");
			else stack.push(new Produce(this.target, state, Set.of(), Long.MAX_VALUE));
		}
		/** Stop repeating production once a round leaves ingredients missing. */
		public void stopWhenMissing() { stopMissing = true; }
		public boolean done() { return result != null; }
		public Plan result() { if (!done()) throw new IllegalStateException("Recipe search is still running"); return result; }
		public long operations() { return operations; }

		/**
		 * A nanos value of zero or less means no time limit; returns the number of frame steps run
		 * in this call.
		 */
		public int advance(int budget, long nanos) {
			if (done()) return 0;
			// If the recipe manager was reloaded or clear dropped this index, the entries held by
			// frames may be stale, so the search gives up.
			if (INDICES.get(player.level().recipeAccess()) != index) { fail("Recipes changed while planning. Please request a new plan."); return 0; }
			final long start = System.nanoTime(); int used = 0;
			while (!done() && used < budget && (nanos <= 0 || System.nanoTime() - start < nanos)) {
				stack.peek().step(this); ++used; ++operations;
			}
			return used;
		}

		/**
		 * Called by the top frame with its result: pops it and hands the value to the frame
		 * beneath, or, when the root Produce returns, closes the round.
		 */
		private void finish(State value) {
			stack.pop();
			if (!stack.isEmpty()) { stack.peek().accept(value); return; }
			if (value == null) {
				fail("No supported crafting route was found. Check the available machines and ingredients.");
				return;
			}
			if (value.steps.size() > MAX_STEPS) {
				fail("This order requires more production steps than one job can hold. Please split the order.");
				return;
			}
			// The last step of a round is the target craft, because Fill replays its recipe after
			// all sub-crafts; for example an entry making 4 sticks with amount 6 runs two rounds
			// and reports 8 produced.
			produced += value.steps.getLast().result.getCount();
			state = value;
			// With stopWhenMissing, a round that left any unit missing ends the plan instead of
			// starting another round on assumed items.
			if (produced < amount && (!stopMissing || state.deficit() <= 0))
				stack.push(new Produce(target, state, Set.of(), Long.MAX_VALUE));
			else result = new Plan(target, amount, produced, List.copyOf(state.steps), Map.copyOf(state.missing), "");
		}

		private void fail(String error) {
			result = new Plan(target, amount, produced, List.copyOf(state.steps), Map.copyOf(state.missing), error);
			stack.clear();
		}

		/**
		 * Guesses the missing units needed to obtain one item: zero when the round's pool holds
		 * it, one when no allowed route makes it, otherwise the cheapest route's summed slot
		 * costs, capped at 1,000,000.
		 */
		private long estimate(ItemStack item, Set<Item> visiting) {
			if (count(state.pool, item) > 0) return 0;
			ItemResource key = ItemResource.of(item); Long cached = estimates.get(key);
			if (cached != null) return cached;
			// Cycles and chains deeper than 12 count as unreachable; this value is returned
			// without caching because it depends on the path taken.
			if (visiting.contains(item.getItem()) || visiting.size() >= 12) return 1_000_000;
			var chain = new HashSet<>(visiting); chain.add(item.getItem());
			long best = 1_000_000; var routes = new ArrayList<>(index.recipes.getOrDefault(item.getItem(), List.of()));
			if (machines) routes.addAll(AILaboratory.entries(player, item));
			boolean route = false;
			for (Entry e : routes) {
				if (!allowed(e) || !same(e.output, item)) continue;
				route = true; long cost = 0;
				for (var slot : e.grid) if (slot.isPresent()) {
					long cheapest = 1_000_000;
					for (var sample : index.samples(slot.get(), player)) cheapest = Math.min(cheapest, estimate(sample, chain));
					cost = Math.min(1_000_000, cost + cheapest);
				}
				best = Math.min(best, cost);
			}
			if (!route) best = 1;
			estimates.put(key, best);
			return best;
		}
		/**
		 * Cost to run entry from initial: slots the pool already covers are free, others add the
		 * cheapest sample's estimate; Produce uses it to order and cut its options.
		 */
		private long estimate(Entry entry, State initial) {
			long cost = 0;
			for (var slot : entry.grid) if (slot.isPresent()) {
				Ingredient ingredient = slot.get();
				// Slots already covered by a usable pool item cost nothing.
				if (initial.pool.stream().anyMatch(item -> ingredient.test(item) && permitted(item, ingredient))) continue;
				long cheapest = 1_000_000;
				for (var item : index.samples(ingredient, player)) cheapest = Math.min(cheapest, estimate(item, Set.of()));
				cost += cheapest;
			}
			return cost;
		}
		/**
		 * Machine routes are limited to work when it is non-empty, ordinary plans to "craft";
		 * serum recipes need the serum unlocked and synthesizable, and under the limited crafting
		 * game rule the recipe must be in the player's recipe book.
		 */
		private boolean allowed(Entry e) {
			return (machines ? (work.isEmpty() || work.contains(e.machine)) : e.machine.equals("craft")) &&
				(e.serum.isEmpty() || ResearchService.progress(player).unlocked().contains(e.serum) && ResearchService.canSynthesize(player, e.serum)) &&
				(!player.level().getGameRules().get(GameRules.LIMITED_CRAFTING) || player.getRecipeBook().contains(e.id));
		}
	}
	/**
	 * A frame is stepped while on top of the stack and gets its child's result through accept when
	 * that child finishes; null means the child found no route.
	 */
	private abstract static class Frame { abstract void step(Search s); abstract void accept(State value); }
	/**
	 * Finds the best way to make one craft of target from initial by trying each allowed route
	 * through a Fill child and keeping the best result.
	 */
	private static final class Produce extends Frame {
		final ItemStack target; final State initial; final Set<Item> ancestors; final long bound;
		List<Entry> options; Set<Item> chain; int cursor; State best;
		Produce(ItemStack target, State initial, Set<Item> ancestors, long bound) {
			this.target = target; this.initial = initial; this.ancestors = ancestors; this.bound = bound;
		}
		@Override void step(Search s) {
			if (options == null) {
				// Gives up for a cycle, a depth of 12, a branch already missing as many units as
				// the best alternative above allows, or a full step list.
				if (ancestors.contains(target.getItem()) || ancestors.size() >= 12 || initial.deficit() >= bound || initial.steps.size() >= MAX_STEPS)
				{ s.finish(null); return; }
				chain = new HashSet<>(ancestors); chain.add(target.getItem());
				// Terminal planning is allowed to pick the cheaper of a table route and a machine route.
				options = new ArrayList<>(s.index.recipes.getOrDefault(target.getItem(), List.of()));
				if (s.machines) options.addAll(AILaboratory.entries(s.player, target));
				options.removeIf(e -> !s.allowed(e) || !same(e.output, target));
				// Cheapest estimated route first, fewer grid cells breaking ties, so routes using
				// pool items are usually tried before ones needing sub-crafts.
				options.sort(Comparator.comparingLong((Entry e) -> s.estimate(e, initial)).thenComparingInt(e -> e.grid.size()));
			}
			// After a first result, stop once it added no missing units, since deficits only grow;
			// otherwise keep trying only routes whose estimate is zero.
			if (cursor == options.size() || (best != null && (best.deficit() == initial.deficit() ||
				s.estimate(options.get(cursor), initial) > 0))) { s.finish(best); return; }
			Entry entry = options.get(cursor++);
			// Each Fill gets its own copy of initial and a bound no higher than the best deficit
			// so far, so worse branches are cut early.
			s.stack.push(new Fill(entry, 0, initial.copy(), List.of(), chain, best == null ? bound : Math.min(bound, best.deficit())));
		}
		/**
		 * Prefers fewer missing units, then fewer steps; on a full tie the earlier result stays.
		 */
		@Override void accept(State value) { if (value != null && (best == null ||
			value.deficit() < best.deficit() || value.deficit() == best.deficit() && value.steps.size() < best.steps.size())) best = value; }
	}
	/**
	 * Fills one grid cell per frame in row order, each child Fill handling the next cell, and
	 * replays the recipe once every cell is chosen.
	 */
	private static final class Fill extends Frame {
		final Entry entry; final int slot; final State initial; final List<ItemStack> grid; final Set<Item> chain; final long bound;
		/**
		 * phase 0 prepares choices, 1 tries the next choice, 2 waits for a Produce making wanted,
		 * 3 waits for the next cell's Fill, and 4 waits for the Fill past an empty cell, whose
		 * result is passed up unchanged.
		 */
		List<ItemStack> choices; int cursor, phase; State best, trial, returned; ItemStack wanted;
		Fill(Entry entry, int slot, State initial, List<ItemStack> grid, Set<Item> chain, long bound) {
			this.entry = entry; this.slot = slot; this.initial = initial; this.grid = grid; this.chain = chain; this.bound = bound;
		}
		@Override void step(Search s) {
			if (phase == 4) { s.finish(returned); return; }
			// Back from making wanted: on failure the item is treated as supplied, one unit
			// recorded missing and placed in the pool so the cell can use it; an item already in
			// the chain is skipped instead.
			if (phase == 2) {
				if (returned == null) {
					if (chain.contains(wanted.getItem())) { phase = 1; return; }
					trial.missing.merge(ItemResource.of(wanted), 1, Integer::sum); add(trial.pool, wanted);
				} else trial = returned;
				phase = 1;
				// A produced batch may hold more than one unit; the extra stays in trial's pool
				// for later cells.
				if (trial.deficit() < limit() && remove(trial.pool, wanted)) {
					var cells = new ArrayList<>(grid); cells.add(wanted.copy()); phase = 3;
					s.stack.push(new Fill(entry, slot + 1, trial, cells, chain, limit()));
				}
				return;
			}
			if (phase == 0) {
				if (initial.deficit() >= bound) { s.finish(null); return; }
				// All cells chosen: replay the recipe on this branch's pool; assemble returns null
				// when the chosen stacks do not match.
				if (slot == entry.grid.size()) { s.finish(assemble(s.player, entry, initial, grid)); return; }
				if (entry.grid.get(slot).isEmpty()) {
					var cells = new ArrayList<>(grid); cells.add(ItemStack.EMPTY); phase = 4;
					s.stack.push(new Fill(entry, slot + 1, initial, cells, chain, bound)); return;
				}
				// Keep a protected instance distinct from its matching generic ingredient.
				Ingredient ingredient = entry.grid.get(slot).get();
				var all = new LinkedHashMap<ItemResource, ItemStack>();
				// Choices are keyed by ItemResource, so a protected pool stack that permitted
				// allows stays separate from the generic sample of the same item.
				for (var item : initial.pool) if (ingredient.test(item) && permitted(item, ingredient)) all.putIfAbsent(ItemResource.of(item), item.copyWithCount(1));
				for (var item : s.index.samples(ingredient, s.player)) all.putIfAbsent(ItemResource.of(item), item.copyWithCount(1));
				choices = new ArrayList<>(all.values());
				// Try items already in the pool first, then the cheapest to produce.
				choices.sort(Comparator.comparingLong(item -> count(initial.pool, item) > 0 ? -1 : s.estimate(item, Set.of())));
				phase = 1;
			}
			// Stop rules mirror Produce: after a first result, stop when it added no missing units
			// or when the next choice is absent from the pool and estimated to need crafting.
			if (cursor == choices.size() || (best != null && (best.deficit() == initial.deficit() || count(initial.pool, choices.get(cursor)) == 0 &&
				s.estimate(choices.get(cursor), Set.of()) > 0))) { s.finish(best); return; }
			wanted = choices.get(cursor++); trial = initial.copy();
			// An item not in the pool is made first by a nested Produce, bounded by the current
			// best deficit.
			if (count(trial.pool, wanted) == 0) { phase = 2; s.stack.push(new Produce(wanted, trial, chain, limit())); return; }
			if (!remove(trial.pool, wanted)) return;
			var cells = new ArrayList<>(grid); cells.add(wanted.copy()); phase = 3;
			s.stack.push(new Fill(entry, slot + 1, trial, cells, chain, limit()));
		}
		/**
		 * The incoming bound, tightened to the best deficit found among this cell's choices.
		 */
		private long limit() { return best == null ? bound : Math.min(bound, best.deficit()); }
		/**
		 * In phase 3 the value is a finished recipe from a later cell and competes for best; in
		 * phases 2 and 4 it is stored for the next step to read.
		 */
		@Override void accept(State value) {
			if (phase == 3) {
				if (value != null && (best == null || value.deficit() < best.deficit() ||
					value.deficit() == best.deficit() && value.steps.size() < best.steps.size())) best = value;
				phase = 1;
			} else returned = value;
		}
	}
	public static Search search(ServerPlayer player, ItemStack target, int amount,
		List<ItemStack> resources, boolean machines, Set<String> work) {
		return new Search(player, target, amount, resources, machines, work);
	}

	public static Plan plan(ServerPlayer player, ItemStack target, int amount, List<ItemStack> resources) {
		// One slice of 65536 operations with no time limit, using the thread-local machine
		// settings from terminalPlan.
		var search = search(player, target, amount, resources, MACHINES.get(), WORK.get()); search.advance(65536, 0);
		// A search still running after that slice yields an empty plan with an error rather than a
		// partial one.
		return search.done() ? search.result() : new Plan(target, amount, 0, List.of(), Map.of(), "This recipe needs scheduled planning.");
	}

	/**
	 * Replays entry on the chosen grid and, if it matches and yields exactly the indexed output,
	 * adds output and remainders to state's pool and records a step; state is changed in place and
	 * returned.
	 */
	private static State assemble(ServerPlayer player, Entry entry, State state, List<ItemStack> grid) {
		var input = CraftingInput.of(entry.width, entry.height, grid.stream().map(ItemStack::copy).toList());
		CommonHooks.setCraftingPlayer(player);
		try {
			ItemStack output; List<ItemStack> remaining;
			// Laboratory entries are not replayed; they yield their indexed output with no
			// remainders.
			if (entry.machine.startsWith("lab:")) { output = entry.output.copy(); remaining = List.of(); }
			else if (entry.recipe instanceof AbstractCookingRecipe cooking) {
				var one = new SingleRecipeInput(input.getItem(0));
				if (!cooking.matches(one, player.level())) return null;
				output = cooking.assemble(one); remaining = List.of();
			} else if (entry.recipe instanceof StonecutterRecipe cutting) {
				var one = new SingleRecipeInput(input.getItem(0));
				if (!cutting.matches(one, player.level())) return null;
				output = cutting.assemble(one); remaining = List.of();
			} else {
				CraftingRecipe recipe = entry.recipe instanceof SynthesisRecipe synth ? synth.delegate : (CraftingRecipe) entry.recipe;
				if (!recipe.matches(input, player.level())) return null;
				output = recipe.assemble(input);
				// Batch synthesis multiplies the single craft, matching the count stored in the
				// entry.
				if (entry.recipe instanceof SynthesisRecipe synthRecipe)
					output.setCount(output.getCount() * synthRecipe.batchCount);
				remaining = recipe.getRemainingItems(input);
			}
			// A replay that differs from the indexed output in item, components or count rejects
			// the route.
			if (output.isEmpty() || !same(output, entry.output) || output.getCount() != entry.output.getCount()) return null;
			// Replay is authoritative. Buckets and containers must remain as ordinary items in inventory.
			for (ItemStack r : remaining) add(state.pool, r); add(state.pool, output);
			state.steps.add(new Step(entry.id, entry.width, entry.height, grid.stream().map(ItemStack::copy).toList(), output.copy(), remaining.stream().map(ItemStack::copy).toList(), entry.machine, entry.serum, entry.ticks));
			return state;
		} finally { CommonHooks.setCraftingPlayer(null); }
	}

	/** Inputs the plan consumes that its own earlier steps do not produce. */
	public static Map<ItemResource, Integer> requirements(Plan plan) {
		// Walks steps in order, taking each input first from results and remainders of earlier
		// steps and counting the rest as needed; for example 1 log into 4 planks, then a step
		// using 2 planks, needs only the log.
		var made = new ArrayList<ItemStack>(); var needed = new LinkedHashMap<ItemResource, Integer>();
		for (var step : plan.steps) {
			for (var input : step.grid) if (!input.isEmpty() && !remove(made, input))
				needed.merge(ItemResource.of(input), input.getCount(), Integer::sum);
			add(made, step.result);
			for (var carried : step.remainders) add(made, carried);
		}
		return Map.copyOf(needed);
	}
	private AIRecipes() {}
}
