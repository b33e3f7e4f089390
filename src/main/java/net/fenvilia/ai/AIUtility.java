/*
 * Registers chat intents that fetch, count, locate, plan, size up and craft items. Requests that
 * cannot finish at once are kept as pending work, at most one per player, and resumed on later
 * server ticks. begin first advances a new request with a fixed budget. If that gives no answer,
 * the request is stored in REQUESTS. The tick listener then takes requests from the front,
 * reattaches each to its still-nearby endpoint, advances it under a shared work budget and a
 * two-millisecond clock, and either completes the conversation or puts it back at the end. Maximum
 * and shortfall crafting binary-search the craftable amount, running one recipe search per probe.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Interruptible conversational access to item inventory operations. */
public final class AIUtility {
	private enum Operation { COUNT, LOCATE, PLAN, MAXIMUM, CRAFT, FETCH }
	/**
	 * Inventory pool plus storage snapshot keyed by container position. It is captured once per
	 * request and reused by every probe of a binary search.
	 */
	private record Resources(List<ItemStack> pool, Map<BlockPos, Map<ItemResource, Long>> stores) {}
	/**
	 * Mutable progress of one pending request, carried across ticks. In a binary search, low is
	 * the largest amount confirmed craftable, high is the largest amount still possible, and probe
	 * is the amount being searched now.
	 */
	private static final class Request {
		AIIntents.Context context;
		final AIEndpoint.Ref source;
		final Item item;
		final Operation operation;
		final int amount;
		final long storageDeadline;
		AIFetch fetch; Resources resources; AIRecipes.Search search; AIRecipes.Plan requested;
		boolean maximizing, limited; int low, high, probe;
		Request(AIIntents.Context c, Item item, Operation op, int amount) {
			context = c; source = c.endpoint().ref(); this.item = item; operation = op; this.amount = amount;
			// Storage failures only end the request after this point: 1200 game ticks after
			// creation.
			storageDeadline = c.player().level().getGameTime() + 1200L;
			// MAXIMUM searches the range 0 to 4096, which takes at most 13 probes.
			if (op == Operation.MAXIMUM) { maximizing = true; high = 4096; }
		}
	}
	/**
	 * Insertion order lets the tick loop rotate requests: it takes the first key and puts an
	 * unfinished request back at the end.
	 */
	private static final Map<UUID, Request> REQUESTS = new LinkedHashMap<>();
	public static void register() {
		IEventBus events = NeoForge.EVENT_BUS;
		events.addListener((ServerTickEvent.Post event) -> {
			// Each tick visits at most eight requests and spends at most 512 work units, 128 per
			// request. It stops early once two milliseconds have passed.
			long start = System.nanoTime(); int visits = Math.min(8, REQUESTS.size()); int budget = 512;
			while (visits-- > 0 && !REQUESTS.isEmpty() && budget > 0 && System.nanoTime() - start < 2_000_000L) {
				// The request is removed before any work. A request that is not put back, because
				// its player is dead or its endpoint is gone, ends without an answer.
				UUID key = REQUESTS.keySet().iterator().next(); Request r = REQUESTS.remove(key);
				var p = r.context.player();
				// Requests whose player belongs to another server instance are kept but not
				// advanced here.
				if (p.level().getServer() != event.getServer()) { REQUESTS.put(key, r); continue; }
				if (!p.isAlive()) continue;
				// Only the endpoint with the same ref as the one that received the request may
				// continue it.
				AIEndpoint e = AIEndpoint.nearby(p).stream().filter(n -> n.ref().equals(r.source)).findFirst().orElse(null);
				if (e == null) continue;
				if (!e.available()) { REQUESTS.put(key, r); continue; }
				// Rebinds the request to the current endpoint and identity while keeping the
				// original request text and arguments.
				r.context = new AIIntents.Context(p, e, e.identity(), r.context.request(), r.context.arguments());
				int slice = Math.min(128, budget);
				// Passes the remaining time as a limit of at least 1, because advance treats 0 as
				// no time limit.
				var answer = advance(r, slice, Math.max(1L, 2_000_000L - (System.nanoTime() - start)));
				// The full slice is charged even if the search used less.
				budget -= slice;
				if (answer != null) AIConversations.complete(e, answer); else REQUESTS.put(key, r);
			}
		});
		events.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> REQUESTS.remove(e.getEntity().getUUID()));
		events.addListener((ServerStoppedEvent e) -> REQUESTS.clear());
		var utility = Set.of(AIIdentity.Kind.UTILITY); var technician = Set.of(AIIdentity.Kind.TECHNICIAN);
		// Each intent resolves the item name first, possibly through a numbered question, then
		// starts the operation. give_all uses Integer.MAX_VALUE as the amount to fetch.
		AIIntents.register("give", utility, "Retrieve items: give me <amount> <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.FETCH,amount(x))));
		AIIntents.register("give_all", utility, "Retrieve items: give me all <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.FETCH, Integer.MAX_VALUE)));
		AIIntents.register("count", utility, "Count items: count <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.COUNT,1)));
		AIIntents.register("locate", utility, "Find resources: where is <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.LOCATE,1)));
		AIIntents.register("plan", utility, "Plan materials: plan <amount> <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.PLAN,amount(x))));
		AIIntents.register("maximum", utility, "Calculate possible output: how many <item> can I craft.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.MAXIMUM,4096)));
		AIIntents.register("craft", technician, "Craft items: craft <amount> <item>.", (c,w) -> item(c, (x,i) -> begin(x,i,Operation.CRAFT,amount(x))));
		// Drops any pending request. For a Technician identity it also cancels running crafting on
		// the implant or the terminal, then merges both outcomes into one reply.
		AIIntents.register("cancel", Set.of(), "Cancel crafting: cancel crafting.", (c,w) -> { boolean waiting = REQUESTS.remove(c.player().getUUID()) != null; String result = !c.identity().roles().contains(AIIdentity.Kind.TECHNICIAN) ? "" : c.endpoint().implant() ? AIInventoryCrafting.cancel(c.player(), c.endpoint()) : AITerminalProduction.cancel(c.player(), c.endpoint().terminal()); return AIIntents.Answer.text(waiting ? ("Pending request cancelled. " + result).strip() : result.isEmpty() ? "No pending request." : result); });
	}
	public static String planningStatus(ServerPlayer player) { return REQUESTS.containsKey(player.getUUID()) ? "Working on your requested recipe or storage check. " : ""; }
	/**
	 * Checks crafting permissions, handles a repeated identical request, and tries to answer a new
	 * request right away before queueing it.
	 */
	private static AIIntents.Answer begin(AIIntents.Context c, Item item, Operation op, int amount) {
		if (op == Operation.CRAFT && !c.identity().roles().contains(AIIdentity.Kind.TECHNICIAN)) return AIIntents.Answer.text("Crafting requires the Technician function.");
		if (op == Operation.CRAFT && c.endpoint().implant() && AIInventoryCrafting.busy(c.player())) return AIIntents.Answer.text(AIInventoryCrafting.status(c.player()) + " Cancel it before placing another order.");
		Request existing = REQUESTS.get(c.player().getUUID());
		if (existing != null && existing.source.equals(c.endpoint().ref()) && existing.item == item && existing.operation == op && existing.amount == amount) {
			// COUNT and LOCATE get one immediate retry, since the storage snapshot may have become
			// ready. Other operations only report that they are still in progress.
			if (op == Operation.COUNT || op == Operation.LOCATE) { AIIntents.Answer answer = advance(existing, 1, 0); if (answer != null) { REQUESTS.remove(c.player().getUUID()); return answer; } }
			return AIIntents.Answer.text("I am still working on that request.");
		}
		// At most 64 pending requests overall, though a player replacing their own request is
		// always allowed.
		if (existing == null && REQUESTS.size() >= 64) return AIIntents.Answer.text("I am handling several requests. Please try again shortly.");
		// A new request replaces any different pending one for this player. The first attempt gets
		// 256 units and no time limit.
		REQUESTS.remove(c.player().getUUID()); Request request = new Request(c, item, op, amount); var answer = advance(request, 256, 0);
		if (answer != null) return answer; REQUESTS.put(c.player().getUUID(), request);
		return AIIntents.Answer.text(op == Operation.FETCH ? "I am retrieving the available items." : "I am checking the materials and working out the recipe.");
	}
	/**
	 * Returns null when the storage snapshot is not ready or terminal production throws
	 * IllegalStateException. The caller then retries until storageDeadline.
	 */
	private static Resources resources(AIIntents.Context c) {
		var pool = new ArrayList<>(AIRecipes.availableInventory(c.player()));
		if (c.endpoint().implant()) return new Resources(pool, Map.of());
		Map<BlockPos, Map<ItemResource, Long>> snapshot = c.endpoint().terminal().index.freshSnapshot(c.player()); if (snapshot == null) return null;
		try { return new Resources(AITerminalProduction.available(c.player(), c.endpoint().terminal()), snapshot); } catch (IllegalStateException busy) { return null; }
	}
	/**
	 * Returns the final answer, or null when the request must continue on a later tick with its
	 * state kept in r.
	 */
	private static AIIntents.Answer advance(Request r, int budget, long nanos) {
		AIIntents.Context c = r.context;
		// A non-positive amount, including the -1 from an unparseable amount, is rejected. The
		// AIFetch is created once and advanced on every later call.
		if (r.operation == Operation.FETCH) { if (r.amount < 1) return AIIntents.Answer.text("Choose a positive item count."); if (r.fetch == null) r.fetch = new AIFetch(c, r.item, r.amount); return r.fetch.advance(c, budget); }
		// A null snapshot means storage is still loading: wait (null) until the deadline, then
		// give up with a message.
		if (r.operation == Operation.COUNT || r.operation == Operation.LOCATE) { Map<BlockPos, Map<ItemResource, Long>> stores = c.endpoint().implant() ? Map.of() : c.endpoint().terminal().index.freshSnapshot(c.player()); if (stores == null) return c.player().level().getGameTime() > r.storageDeadline ? AIIntents.Answer.text("I was unable to finish checking the storage. Please try again.") : null; return count(c, r.item, r.operation == Operation.LOCATE, stores); }
		if (r.resources == null) { r.resources = resources(c); if (r.resources == null) return c.player().level().getGameTime() > r.storageDeadline ? AIIntents.Answer.text("I was unable to finish checking the storage. Please try again.") : null; }
		long start = System.nanoTime();
		// A nanos value of 0 or less means the loop is limited only by budget.
		while (budget > 0 && (nanos <= 0 || System.nanoTime() - start < nanos)) {
			if (r.maximizing && r.low >= r.high) {
				// A result of 4096 is the search ceiling, so it is reported as a lower bound. Any
				// probe that raised an error makes the wording cautious.
				if (r.operation == Operation.MAXIMUM) return AIIntents.Answer.text((r.limited ? "I can confirm a batch of " : "I can craft ") + (r.low == 4096 ? "at least " : "") + r.low + " " + new ItemStack(r.item).getHoverName().getString() + " from these materials.");
				// Shortfall crafting found nothing craftable, so it reports what the original
				// full-size plan lacked.
				if (r.low == 0) return AIIntents.Answer.text("Missing: " + missing(r.requested) + ".");
				int agreed = r.low; var requestedItem = r.item;
				// The yes reply starts a fresh CRAFT for the agreed amount, which searches the
				// recipe again from current materials.
				return new AIIntents.Answer("I can craft " + agreed + " of " + r.amount + " " + new ItemStack(r.item).getHoverName().getString() + ". Proceed? Yes or no.", new AIIntents.Question() {
					public boolean accepts(String text) { return Set.of("yes","no","cancel").contains(text); }
					public AIIntents.Answer answer(AIIntents.Context next, String text) { return text.equals("yes") ? begin(next, requestedItem, Operation.CRAFT, agreed) : AIIntents.Answer.text("Order cancelled; no materials consumed."); }
				});
			}
			// Rounding the midpoint up keeps probe above low, so the range always shrinks. For
			// example, low 0 and high 4096 gives probe 2048.
			if (r.search == null) { int amount = r.maximizing ? (r.probe = (r.low + r.high + 1) / 2) : r.amount; r.search = AIRecipes.search(c.player(), new ItemStack(r.item), amount, r.resources.pool, !c.endpoint().implant(), c.endpoint().implant() ? Set.of() : AITerminalProduction.workplaces(c.endpoint().terminal())); if (r.maximizing) r.search.stopWhenMissing(); }
			int used = r.search.advance(budget, nanos <= 0 ? 0 : Math.max(1L, nanos - (System.nanoTime() - start)));
			// An unfinished search stays in r.search and continues on the next call.
			budget -= used; if (!r.search.done()) return null;
			AIRecipes.Plan plan = r.search.result(); r.search = null;
			// A complete plan raises low to the probe; otherwise high drops below it. Continuing
			// with 2048 complete, the next probe is (2048+4096+1)/2 = 3072.
			if (r.maximizing) { r.limited |= !plan.error().isEmpty(); if (plan.complete()) r.low = r.probe; else r.high = r.probe - 1; continue; }
			if (!plan.error().isEmpty()) return AIIntents.Answer.text(plan.error());
			if (r.operation == Operation.PLAN) return materialPlan(c, r.item, r.amount, plan);
			// The full amount is available, so crafting starts on the implant's inventory or is
			// queued at the terminal.
			if (plan.complete()) return AIIntents.Answer.text(c.endpoint().implant() ? AIInventoryCrafting.start(c.player(), c.endpoint(), plan) : AITerminalProduction.enqueue(c.player(), c.endpoint().terminal(), plan));
			// Only CRAFT gets here with a shortfall. It keeps the full plan for the missing list
			// and binary-searches 0 to amount; for example, amount 10 first probes 6.
			r.requested = plan; r.maximizing = true; r.high = r.amount;
		} return null;
	}
	/**
	 * Digits are parsed directly, and the words one to twelve map to 1 to 12. Anything else gives
	 * -1. A missing amount defaults to 1.
	 */
	private static int amount(AIIntents.Context context) { String value = context.arguments().getOrDefault("amount", "1"); try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { int n = List.of("one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve").indexOf(value); return n < 0 ? -1 : n + 1; } }
	/**
	 * Runs the action on a single match. Several matches produce a numbered question whose answer
	 * runs the same action.
	 */
	private static AIIntents.Answer item(AIIntents.Context context, BiFunction<AIIntents.Context, Item, AIIntents.Answer> action) {
		List<Item> matches = AIRecipes.index(context.player()).resolve(context.arguments().getOrDefault("item", ""));
		if (matches.isEmpty()) return AIIntents.Answer.text("I could not identify that item. Use its exact name or namespace:item_id.");
		if (matches.size() == 1) return action.apply(context, matches.getFirst());
		var message = new StringBuilder("Which item? Reply with a number, or cancel:");
		for (int n = 0; n < matches.size(); n++) message.append("\n").append(n + 1).append(". ").append(BuiltInRegistries.ITEM.getKey(matches.get(n)));
		var originalArguments = context.arguments(); var originalRequest = context.request();
		return new AIIntents.Answer(message.toString(), new AIIntents.Question() {
			// Only replies from 1 to 99 or cancel are taken. A number outside the list asks the
			// same question again.
			public boolean accepts(String text) { return text.matches("[1-9][0-9]?") || text.equals("cancel"); }
			// Restores the original request and arguments, because the reply context carries the
			// numeric answer instead.
			public AIIntents.Answer answer(AIIntents.Context c, String text) { if (text.equals("cancel")) return AIIntents.Answer.text("Cancelled."); int n = Integer.parseInt(text) - 1; if (n < 0 || n >= matches.size()) return new AIIntents.Answer("Choose a number from the list, or cancel.", this); return action.apply(new AIIntents.Context(c.player(), c.endpoint(), c.identity(), originalRequest, originalArguments), matches.get(n)); }
		});
	}
	private static AIIntents.Answer count(AIIntents.Context context, Item item, boolean locations, Map<BlockPos, Map<ItemResource,Long>> stores) {
		// A terminal used without local contact counts only its mapped storage, not the player's
		// inventory.
		boolean remote = !context.endpoint().implant() && !context.endpoint().terminal().localContact(context.player());
		long inventory = remote ? 0 : AIRecipes.inventory(context.player()).stream().filter(s -> s.is(item)).mapToLong(ItemStack::getCount).sum();
		long storage = stores.values().stream().flatMap(m -> m.entrySet().stream()).filter(e -> e.getKey().is(item)).mapToLong(Map.Entry::getValue).sum();
		String text = remote
			? storage + " " + new ItemStack(item).getHoverName().getString() + " in this terminal's mapped storage."
			: inventory + storage + " " + new ItemStack(item).getHoverName().getString()
				+ ": " + inventory + " in your inventory" + (context.endpoint().implant() ? "." : ", "
					+ storage + " in this terminal's mapped storage.");
		// Sums each container separately and lists at most twelve containers that hold the item.
		if (locations) { var places = new ArrayList<String>(); for (var e : stores.entrySet()) { long c = e.getValue().entrySet().stream().filter(i -> i.getKey().is(item)).mapToLong(Map.Entry::getValue).sum(); if (c > 0) places.add(e.getKey().toShortString() + ": " + c); } text += places.isEmpty() ? " No mapped container locations." : " Locations: " + String.join("; ", places.stream().limit(12).toList()) + (places.size() > 12 ? "; additional containers omitted." : "."); }
		if (!context.endpoint().implant() && (context.endpoint().terminal().index.limited() || context.endpoint().terminal().index.unavailable() > 0)) text += " Map is incomplete; this is a known subtotal.";
		return AIIntents.Answer.text(text);
	}
	/**
	 * Names at most twelve missing materials and marks any rest collectively.
	 */
	private static String missing(AIRecipes.Plan plan) { return plan.missing().entrySet().stream().limit(12).map(e -> e.getValue() + " " + e.getKey().getHoverName().getString()).collect(Collectors.joining(", ")) + (plan.missing().size() > 12 ? ", and other materials" : ""); }
	/**
	 * Shows the plan on the HUD panel and replies with a summary. Replying "craft them" or "make
	 * them" starts a CRAFT for the original amount.
	 */
	private static AIIntents.Answer materialPlan(AIIntents.Context c, Item item, int amount, AIRecipes.Plan plan) { AIWorkPanel.show(c.endpoint(), plan); String text = plan.complete() ? "Materials available for " + plan.produced() + " " + new ItemStack(item).getHoverName().getString() + "; " + plan.steps().size() + " recipe executions." : "Missing materials for " + amount + " " + new ItemStack(item).getHoverName().getString() + ": " + missing(plan) + "."; text += " Inputs: " + AIRecipes.requirements(plan).entrySet().stream().limit(12).map(e -> e.getValue() + " " + e.getKey().getHoverName().getString()).collect(Collectors.joining(", ")) + "."; if (plan.steps().stream().anyMatch(AIRecipes.Step::table)) text += " Requires 3×3 crafting."; return new AIIntents.Answer(text, new AIIntents.Question() { public boolean accepts(String text) { return text.equals("craft them") || text.equals("make them"); } public AIIntents.Answer answer(AIIntents.Context next, String text) { return begin(next, item, Operation.CRAFT, amount); } }); }
	private AIUtility() { }
}
