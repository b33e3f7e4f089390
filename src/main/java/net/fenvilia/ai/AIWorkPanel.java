/*
 * Builds an endpoint's HUD work lines. Technician crafting status comes first; otherwise a
 * have/need/missing table is shown for the last plan passed to show. show stores up to four
 * materials in the session, missing ones first. lines recomputes at most once per 20 ticks,
 * pooling inventory and storage, then subtracting amounts that production jobs claim.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Compact HUD material status for implant and terminal work. */
public final class AIWorkPanel {
	/** One required material with its display label. */
	public record Material(ItemResource item, String label, int need) { }
	/** Short required-material list with the original total. */
	public record View(String title, List<Material> materials, int total) { }

	/**
	 * Player-held claims are keyed by player UUID, and block claims by the BLOCK ref and their
	 * position. Lookups in lines must build keys the same way.
	 */
	private record ClaimKey(Identifier dimension, UUID player,
		BlockPos pos, ItemResource item) { }

	private record Claims(long until, Map<ClaimKey, Long> amounts) { }

	/**
	 * Keyed weakly by server and also cleared when a server stops.
	 */
	private static final Map<MinecraftServer, Claims> CLAIMS = new WeakHashMap<>();

	/** Quantities currently claimed by crafting, reused briefly and cleared on shutdown. */
	private static Map<ClaimKey, Long> reservations(AIEndpoint e) {
		var server = e.player().level().getServer();
		long now = server.overworld().getGameTime();
		Claims old = CLAIMS.get(server);
		// The cached claim totals are reused until 20 overworld ticks after they were built.
		if (old != null && now < old.until) return old.amounts;
		var map = new HashMap<ClaimKey, Long>();
		for (var job : AITerminalProduction.jobs(e.player().level()))
			for (var claim : job.claims) map.merge(new ClaimKey(claim.source().dimension(),
				claim.source().kind().equals("player") ? claim.source().player() : AIProductionData.Ref.BLOCK,
				claim.source().pos(), claim.item()), (long) claim.amount(), Long::sum);
		// Stores an immutable copy, so every reader within the cache window shares the same
		// totals.
		Map<ClaimKey, Long> result = Map.copyOf(map); CLAIMS.put(server, new Claims(now + 20, result)); return result;
	}

	public static void show(AIEndpoint e, AIRecipes.Plan plan) {
		AIAwareness.Session s = AIAwareness.session(e);
		Map<ItemResource, Integer> needs = AIRecipes.requirements(plan);
		// Missing materials sort before available ones, then by name. Only four are kept, while
		// total records the full count.
		var list = needs.entrySet().stream().sorted(Comparator.<Map.Entry<ItemResource, Integer>>comparingInt(
				n -> plan.missing().containsKey(n.getKey()) ? 0 : 1)
			.thenComparing(n -> n.getKey().getHoverName().getString())).limit(4)
			.map(n -> new Material(n.getKey(), shorten(n.getKey().getHoverName().getString(), 24), n.getValue())).toList();
		s.work = new View(shorten(plan.target().getHoverName().getString(), 48), list, needs.size());
		// Setting workNext to 0 forces the next lines call to rebuild.
		s.materialsHidden = false; s.workNext = 0;
	}
	public static List<String> lines(AIEndpoint e, AIAwareness.Session s, long now) {
		// Until workNext, the previous lines are returned unchanged.
		if (now < s.workNext) return s.workLines;
		s.workNext = now + 20; List<String> lines = new ArrayList<>();
		if (e.identity().roles().contains(AIIdentity.Kind.TECHNICIAN))
			lines.addAll(e.implant() ? AIInventoryCrafting.hud(e.player(), e.ref())
				: AITerminalProduction.hud(e.terminal(), e.player()));
		// The material table appears only when there is no crafting status, the identity has the
		// Utility role, and the table is not hidden.
		if (lines.isEmpty() && s.work != null && !s.materialsHidden && e.identity().roles().contains(AIIdentity.Kind.UTILITY)) {
			lines.add("Materials: " + s.work.title); lines.add("Have / Need / Missing");
			var pool = new HashMap<ItemResource, Long>();
			for (ItemStack stack : AIRecipes.inventory(e.player()))
				if (!stack.isEmpty()) pool.merge(ItemResource.of(stack), (long) stack.getCount(), Long::sum);
			Map<BlockPos, Map<ItemResource, Long>> stores = e.implant() ? Map.of() : e.terminal().index.snapshot(e.player());
			if (stores == null) lines.add("Storage mapping/refresh in progress");
			else {
				for (var stock : stores.values()) stock.forEach((key, n) -> pool.merge(key, n, Long::sum));
				Map<ClaimKey, Long> claims = reservations(e);
				Identifier dimension = e.player().level().dimension().identifier();
				for (Material need : s.work.materials) {
					long reserved = claims.getOrDefault(new ClaimKey(dimension, e.player().getUUID(), BlockPos.ZERO, need.item), 0L);
					for (BlockPos pos : stores.keySet()) reserved += claims.getOrDefault(new ClaimKey(dimension, AIProductionData.Ref.BLOCK, pos, need.item), 0L);
					// Claims are subtracted only for the displayed materials. A pool that goes
					// negative is shown as 0.
					pool.merge(need.item, -reserved, Long::sum);
				}
				int rows = lines.size() > 2 ? 2 : 4;
				for (Material need : s.work.materials.stream().limit(rows).toList()) {
					long have = Math.max(0, pool.getOrDefault(need.item, 0L));
					// For example, having 3 of 8 needed reads "3 / 8 / 5".
					lines.add(need.label + "  " + have + " / " + need.need + " / " + Math.max(0, need.need - have));
				}
				if (s.work.total > rows) lines.add("+" + (s.work.total - rows) + " more materials (full plan in chat)");
				if (!e.implant()) lines.add("Storage: cached known subtotal");
			}
		} s.workLines = lines.stream().limit(8).map(line -> shorten(line, 120)).toList(); return s.workLines;
	}
	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> CLAIMS.clear());
		// Resetting workNext makes the change appear on the next HUD refresh.
		AIIntents.register("hide_materials", (c,w) -> { AIAwareness.session(c.endpoint()).materialsHidden = true; AIAwareness.session(c.endpoint()).workNext = 0; return AIIntents.Answer.text("Material overview hidden."); });
		AIIntents.register("show_materials", (c,w) -> { AIAwareness.session(c.endpoint()).materialsHidden = false; AIAwareness.session(c.endpoint()).workNext = 0; return AIIntents.Answer.text("Material overview enabled."); });
	}
	/**
	 * The result never exceeds length characters: a 30-character name shortened to 24 keeps 23
	 * characters plus the ellipsis.
	 */
	private static String shorten(String value, int length) { return value.length() > length ? value.substring(0, length - 1) + "…" : value; }
	private AIWorkPanel() { }
}
