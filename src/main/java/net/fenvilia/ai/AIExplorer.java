/*
 * Runs per-player searches for the nearest matching biome or structure within 700 blocks,
 * spreading the work over server ticks. start resolves the query against the registry, builds
 * either a distance-sorted list of biome sample points or structure placement candidates, and
 * stores a Search in JOBS. The tick listener then advances each job: biome jobs sample the noise
 * biome source in small batches, and structure jobs generate one candidate chunk to the
 * structure-starts stage at a time. finish removes the job, sets a waypoint on success and
 * notifies the player. The registered intents also cancel searches and save, select, list and
 * forget locations.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Bounded deterministic location search. */
public final class AIExplorer {
	/**
	 * Used only in reply text; the searches enforce the radius as the squared distance 490_000
	 * (700 × 700).
	 */
	public static final int RADIUS = 700;

	/**
	 * One search per player UUID, and start admits at most four. Insertion order makes the tick
	 * listener serve older jobs first.
	 */
	private static final Map<UUID, Search> JOBS = new LinkedHashMap<>();
	/**
	 * Latest chunk-generation future started by any structure job. structures starts a new one
	 * only when this is null or done, so one structure-start generation is in flight server-wide.
	 */
	private static CompletableFuture<?> generation;

	/**
	 * A null biomes set marks a structure search. cursor indexes samples for biome jobs and
	 * candidates for structure jobs; pending and waiting pair the in-flight chunk future with the
	 * candidate it was requested for.
	 */
	private static final class Search {
		final UUID player; final AIEndpoint.Ref endpoint; final Identifier dimension; final BlockPos origin;
		final String label; final Set<Holder<Biome>> biomes; final List<BlockPos> samples; final List<Candidate> candidates;
		int cursor, generated; long expires; CompletableFuture<?> pending; Candidate waiting;

		Search(AIEndpoint e, String label, Set<Holder<Biome>> biomes, List<BlockPos> samples, List<Candidate> candidates) {
			this.player = e.player().getUUID(); this.endpoint = e.ref(); this.dimension = e.player().level().dimension().identifier();
			this.origin = e.player().blockPosition(); this.label = label; this.biomes = biomes; this.samples = samples; this.candidates = candidates;
			// 20 × 60 = 1200 game ticks, one minute at 20 ticks per second.
			this.expires = e.player().level().getGameTime() + 20L * 60;
		}
	}

	private record Candidate(ChunkPos chunk, StructurePlacement placement, Holder<Structure> structure, BlockPos locate) {}

	public static void register(IEventBus bus) {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
			// Shared sample budget for this tick; each biome job takes 16. With at most four jobs
			// admitted, every biome job gets its full 16.
			int samples = 64;
			// Iterates a copy because finish and the removals below change JOBS during the loop.
			for (var job : List.copyOf(JOBS.values())) {
				ServerPlayer p = e.getServer().getPlayerList().getPlayer(job.player);
				// An offline player's job is dropped without any notification.
				if (p == null) { JOBS.remove(job.player); continue; }
				AIEndpoint endpoint = AIEndpoint.nearby(p).stream().filter(t -> t.ref().equals(job.endpoint)
						&& t.available()).findFirst().orElse(null);
				// The job survives only while the same endpoint is still nearby and available and
				// the player stays in the search's dimension; otherwise it is dropped silently.
				if (endpoint == null || !p.level().dimension().identifier().equals(job.dimension)) { JOBS.remove(job.player); continue; }
				// Expiry is checked before any work, so an expired job does no further sampling or
				// generation.
				if (p.level().getGameTime() > job.expires) finish(job, endpoint, "Search incomplete: the time budget was reached.", null);
				else if (job.biomes != null) { int amount = Math.min(16, samples); samples -= amount; biomes(job, endpoint, amount); }
				else structures(job, endpoint);
			}
		});
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> JOBS.remove(e.getEntity().getUUID()));
		// Clearing generation stops a future left over from a stopped server from blocking the
		// next server's structure jobs.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { JOBS.clear(); generation = null; });
	}

	public static int jobs() { return JOBS.size(); }

	/**
	 * Collects entries whose normalized full id or normalized path equals the query. Only when
	 * there is no exact hit does it fall back to paths containing the query, capped at 32, so an
	 * exact hit suppresses the broader substring matches.
	 */
	private static <T> List<Holder.Reference<T>> resolve(Registry<T> registry, String query) {
		var exact = new ArrayList<Holder.Reference<T>>();
		for (var h : registry.listElements().toList()) {
			if (AIConversations.normalize(h.key().identifier().toString()).equals(query)
					|| AIConversations.normalize(h.key().identifier().getPath()).equals(query)) exact.add(h);
		}
		return !exact.isEmpty() ? exact : registry.listElements().filter(h -> AIConversations.normalize(
				h.key().identifier().getPath()).contains(query)).limit(32).toList();
	}

	private static AIIntents.Answer choose(AIIntents.Context c, String kind, BiFunction<AIIntents.Context, String, AIIntents.Answer> action) {
		String target = c.arguments().get("target");
		// A missing or blank target argument yields a prompt instead of running the action.
		return target == null || target.isBlank() ? AIIntents.Answer.text("Specify a " + kind + " name or namespace:id.") : action.apply(c, target);
	}

	public static AIIntents.Answer start(AIIntents.Context c, String query, boolean biome) {
		if (JOBS.containsKey(c.player().getUUID())) return AIIntents.Answer.text("A location search is already running. Use cancel search first.");
		// Caps concurrent searches across all players at four.
		if (JOBS.size() >= 4) return AIIntents.Answer.text("The location search queue is busy. Try again shortly.");
		ServerLevel level = c.player().level(); BlockPos origin = c.player().blockPosition(); Search job;
		if (biome) {
			var registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
			var matches = resolve(registry, query);
			if (matches.isEmpty()) return AIIntents.Answer.text("Unknown biome. Use a registry name such as minecraft:plains.");
			// More than one match turns into a numbered question; the chosen entry re-enters
			// start.
			if (matches.size() > 1) return AIExplorer.ambiguity(c, matches.stream().map(h -> h.key().identifier().toString()).toList(), true);
			Set<Holder<Biome>> possible = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
			// Rejects biomes that the dimension's biome source cannot produce before any sampling
			// is queued.
			if (!possible.contains(matches.getFirst())) return AIIntents.Answer.text("That biome does not generate in this dimension.");
			var samples = new ArrayList<BlockPos>();
			// x and z each take 43 values (−672 to 672 in steps of 32), and y runs from minY + 32
			// in steps of 64. distSqr is three-dimensional, so a sample's vertical offset from the
			// player also counts against the 700-block radius.
			for (int x = -672; x <= 672; x += 32) for (int z = -672; z <= 672; z += 32) for (int y = level.getMinY() + 32; y < level.getMaxY(); y += 64) {
				BlockPos pos = origin.offset(x, 0, z).atY(y); if (pos.distSqr(origin) <= 490_000D) samples.add(pos);
			}
			// The origin has distance 0, so it is sampled first. Ascending order means the first
			// hit in biomes is the nearest sampled point.
			samples.addFirst(origin); samples.sort(Comparator.comparingDouble(p -> p.distSqr(origin)));
			job = new Search(c.endpoint(), matches.getFirst().key().identifier().toString(), Set.<Holder<Biome>>of(matches.getFirst()), samples, List.of());
		} else {
			Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
			var matches = resolve(registry, query);
			if (matches.isEmpty()) return AIIntents.Answer.text("Unknown structure. Use its registry name.");
			if (matches.size() > 1) return AIExplorer.ambiguity(c, matches.stream().map(h -> h.key().identifier().toString()).toList(), false);
			var structure = matches.getFirst(); var generatorState = level.getChunkSource().getGeneratorState();
			var candidates = new ArrayList<Candidate>(); ChunkPos center = ChunkPos.containing(origin);
			// Only structure sets that list the requested structure contribute candidates; each
			// set uses its own placement.
			for (var structureSet : generatorState.possibleStructureSets()) {
				if (structureSet.value().structures().stream().noneMatch(e -> e.structure().equals(structure))) continue;
				StructurePlacement placement = structureSet.value().placement();
				// ±44 chunks is ±704 blocks, enough to cover the 700-block radius. That is 89 × 89
				// = 7921 chunks checked per set.
				for (int cx = center.x() - 44; cx <= center.x() + 44; cx++) for (int cz = center.z() - 44; cz <= center.z() + 44; cz++) {
					ChunkPos chunk = new ChunkPos(cx, cz); BlockPos pos = placement.getLocatePos(chunk);
					double dx = pos.getX() - origin.getX(), dz = pos.getZ() - origin.getZ();
					// Only chunks whose locate position lies within 700 blocks horizontally and
					// where the placement would attempt a start are kept. Whether a start actually
					// exists is confirmed later, in structures, by generating the chunk.
					if (dx * dx + dz * dz <= 490_000D && placement.isStructureChunk(generatorState, cx, cz)) candidates.add(new Candidate(chunk, placement, structure, pos));
				}
			}
			// Y is pinned to the origin's Y, so candidates are ordered by horizontal distance
			// alone.
			candidates.sort(Comparator.comparingDouble(c2 -> c2.locate.atY(origin.getY()).distSqr(origin)));
			job = new Search(c.endpoint(), structure.key().identifier().toString(), null, List.of(), candidates);
		}
		JOBS.put(c.player().getUUID(), job); AIAwareness.session(c.endpoint());
		return AIIntents.Answer.text("Searching for " + job.label + " within " + RADIUS + " blocks.");
	}

	private static AIIntents.Answer ambiguity(AIIntents.Context c, List<String> matches, boolean biome) {
		return new AIIntents.Answer("Which " + (biome ? "biome" : "structure") + "? "
				+ IntStream.range(0, matches.size()).mapToObj(i -> (i + 1) + ". " + matches.get(i))
					.collect(Collectors.joining("; ")), new AIIntents.Question() {
				@Override
				public boolean accepts(String text) { return text.matches("[1-9][0-9]?") || text.equals("cancel"); }

				@Override
				public AIIntents.Answer answer(AIIntents.Context next, String text) {
					if (text.equals("cancel")) return AIIntents.Answer.text("Search cancelled.");
					int index = Integer.parseInt(text) - 1;
					// An out-of-range number re-asks with this same question; a valid one restarts
					// start with the chosen id, so the busy and ambiguity checks run again.
					return index < 0 || index >= matches.size() ? new AIIntents.Answer("Choose a listed number.", this)
						: start(next, AIConversations.normalize(matches.get(index)), biome);
				}
			});
	}

	private static void biomes(Search job, AIEndpoint e, int budget) {
		var generator = e.player().level().getChunkSource().getGenerator();
		var sampler = e.player().level().getChunkSource().randomState().sampler();
		// Consumes up to budget samples, resuming at cursor, so a long sample list spans several
		// ticks.
		while (budget-- > 0 && job.cursor < job.samples.size()) {
			BlockPos pos = job.samples.get(job.cursor++);
			// Shifting right by 2 converts block coordinates to the 4-block quart grid that
			// getNoiseBiome expects; for example x = −672 becomes −168.
			var biome = generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, sampler);
			if (job.biomes.contains(biome)) { finish(job, e, "Found " + job.label + " at " + pos.toShortString()
					+ " (sampled biome location).", new AILocations.Place(job.label, job.dimension, pos, false)); return; }
		}
		// Reports no match only after every sample is consumed; if the budget ran out mid-list,
		// the job continues on the next tick.
		if (job.cursor == job.samples.size()) finish(job, e, "No sampled match within " + RADIUS
				+ " blocks. Very small biome patches may fall between the 32-block horizontal samples.", null);
	}

	/**
	 * Each call either waits on, evaluates or starts one candidate chunk, so a job checks at most
	 * one candidate per tick.
	 */
	private static void structures(Search job, AIEndpoint e) {
		ServerLevel level = e.player().level();
		if (job.pending != null) {
			if (!job.pending.isDone()) return;
			try {
				@SuppressWarnings("unchecked")
					ChunkResult<ChunkAccess> result = (ChunkResult<ChunkAccess>) job.pending.join();
				// A failed ChunkResult yields null and is treated like a chunk without a valid
				// start, so the search moves on.
				ChunkAccess chunk = result.orElse(null);
				if (chunk != null) {
					var start = level.structureManager().getStartForStructure(SectionPos.bottomOf(chunk),
							job.waiting.structure.value(), chunk);
					if (start != null && start.isValid()) {
						BlockPos pos = job.waiting.locate;
						finish(job, e, "Found " + job.label + " at X: " + pos.getX() + ", Z: " + pos.getZ()
								+ " (map coordinates).", new AILocations.Place(job.label, job.dimension, pos, true));
						return;
					}
				}
			} catch (RuntimeException ex) { finish(job, e, "Search incomplete: structure-start generation failed.", null); return; }
			// Clearing pending lets the next call request the next candidate.
			job.pending = null; return;
		}
		// Exhaustion is checked before the budget, so running out of candidates on the 32nd
		// attempt reports no match rather than an incomplete search.
		if (job.cursor == job.candidates.size()) { finish(job, e, "No matching structure start within " + RADIUS + " blocks.", null); return; }
		if (job.generated >= 32) { finish(job, e, "Search incomplete: the 32-candidate generation budget was reached.", null); return; }
		// Waits while any job's chunk generation is still running, which serializes generation
		// across players.
		if (generation != null && !generation.isDone()) return;
		// cursor and generated advance before the request, so a failed or invalid candidate is
		// never retried.
		job.waiting = job.candidates.get(job.cursor++); job.generated++;
		var cache = level.getChunkSource(); int x = job.waiting.chunk.x(), z = job.waiting.chunk.z();
		// getChunkFuture is called from the common async pool, and thenCompose flattens the nested
		// future so pending completes with the ChunkResult itself.
		job.pending = generation = CompletableFuture.supplyAsync(() -> cache.getChunkFuture(x, z,
				ChunkStatus.STRUCTURE_STARTS, true)).thenCompose(f -> f);
	}

	private static void finish(Search job, AIEndpoint e, String body, AILocations.Place place) {
		// Removal comes first, so the job is never ticked again; a waypoint is set only when a
		// place was found.
		JOBS.remove(job.player); if (place != null) AIAwareness.waypoint(e, place);
		AIAwareness.notify(e.player(), e, body);
	}

	public static void intents() {
		AIIntents.register("find_biome", Set.of(AIIdentity.Kind.EXPLORER), "Explorer: find biome <name>.",
				(c, a) -> choose(c, "biome", (next, name) -> start(next, name, true)));
		AIIntents.register("find_structure", Set.of(AIIdentity.Kind.EXPLORER), "Explorer: find structure <name>.",
				(c, a) -> choose(c, "structure", (next, name) -> start(next, name, false)));
		AIIntents.register("cancel_search", Set.of(AIIdentity.Kind.EXPLORER), "Cancel a search: cancel search.",
				(c, a) -> AIIntents.Answer.text(JOBS.remove(c.player().getUUID()) != null ? "Search cancelled." : "No location search is active."));
		AIIntents.register("save_location", Set.of(AIIdentity.Kind.EXPLORER), "Save a place: save location <name>.",
				(c, a) -> AIIntents.Answer.text(AILocations.save(c.player(), c.endpoint(), c.arguments().get("name"),
					new AILocations.Place("", c.player().level().dimension().identifier(), c.player().blockPosition(), false))));
		AIIntents.register("save_waypoint", Set.of(AIIdentity.Kind.EXPLORER), "Save a search result: save waypoint <name>.",
				(c, a) -> { var place = AIAwareness.session(c.endpoint()).waypoint; return AIIntents.Answer.text(place == null
					? "No waypoint is selected." : AILocations.save(c.player(), c.endpoint(), c.arguments().get("name"), place)); });
		AIIntents.register("waypoint", Set.of(AIIdentity.Kind.EXPLORER), "Select a place: go to <name>; clear waypoint.",
				(c, a) -> { var place = AILocations.list(c.player(), c.endpoint()).get(c.arguments().get("name")); if (place == null) return AIIntents.Answer.text("No saved location with that name.");
				// Only places in the player's current dimension can become the active waypoint.
				if (!place.dimension().equals(c.player().level().dimension().identifier())) return AIIntents.Answer.text(
						"That place is in another dimension: " + place.dimension() + ".");
				AIAwareness.waypoint(c.endpoint(), place);
				return AIIntents.Answer.text("Waypoint: " + place.name() + " at " + place.pos().toShortString() + "."); });
		// Passing null clears the endpoint's waypoint; the empty help text means this intent has
		// no usage hint of its own.
		AIIntents.register("clear_waypoint", Set.of(AIIdentity.Kind.EXPLORER), "", (c, a) -> { AIAwareness.waypoint(c.endpoint(), null);
			return AIIntents.Answer.text("Waypoint cleared."); });
		AIIntents.register("list_locations", Set.of(AIIdentity.Kind.EXPLORER), "List saved places: list locations.", (c, a) -> {
			var all = AILocations.list(c.player(), c.endpoint());
			return AIIntents.Answer.text(all.isEmpty() ? "No saved locations."
					: "Saved locations: " + String.join(", ", all.keySet()) + ".");
		});
		AIIntents.register("forget_location", Set.of(AIIdentity.Kind.EXPLORER), "Forget a place: forget location <name>.",
				(c, a) -> AIIntents.Answer.text(AILocations.forget(c.player(), c.endpoint(), c.arguments().get("name"))));
	}

	private AIExplorer() { }
}
