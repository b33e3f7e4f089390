/*
 * Reads genetic research definitions from the registry and applies player-side rules to them. A
 * player's researched traits are kept as an immutable id set in the TRAITS attachment. That set
 * decides whether extracting, isolating or viewing a trait is allowed. When
 * ResearchService.required is false for a player, those checks no longer depend on research,
 * though extraction still needs a definition for the trait.
 */
package net.fenvilia.research;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.genetics.GeneticTrait;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.registry.GeneticResearchRegistry;

public final class GeneticResearch {
	public record Definition(String id, String name, String experiment, String threshold,
							 GeneticTrait trait, int minimum, double eventMinimum, int duration) {
		public Definition {
			// Power traits are rejected, so no definition covers one; minimum must be at least 1,
			// so a raw value of 0 never qualifies.
			if (id == null || id.isBlank() || name == null
					|| experiment == null || threshold == null
					|| trait == null || trait.power()
					|| minimum < 1 || eventMinimum < 0 || duration < 0)
				throw new IllegalArgumentException("Invalid genetic research definition: " + id);
		}

		public boolean qualifies(int raw) {
			return raw >= minimum;
		}
	}

	private GeneticResearch() {
	}

	public static List<Definition> definitions() {
		return List.copyOf(GeneticResearchRegistry.TRAITS.entries().values());
	}

	public static Definition definition(String id) {
		return GeneticResearchRegistry.TRAITS.byId(id).orElse(null);
	}

	/**
	 * Linear scan where the first definition with this trait wins; null makes canExtract false.
	 */
	public static Definition definition(GeneticTrait trait) {
		return definitions().stream().filter(d -> d.trait() == trait).findFirst().orElse(null);
	}

	public static Set<String> known(ServerPlayer player) {
		// Without the attachment an empty set is returned, and no attachment is created.
		return player.hasData(ResearchData.TRAITS) ? player.getData(ResearchData.TRAITS) : Set.of();
	}

	public static boolean researched(ServerPlayer player, String id) {
		return known(player).contains(id);
	}

	public static boolean allResearched(ServerPlayer player) {
		return definitions().stream().allMatch(d -> researched(player, d.id()));
	}

	public static boolean canExtract(ServerPlayer player, GeneticTrait trait) {
		var definition = definition(trait);
		return definition != null && (!ResearchService.required(player) || researched(player, definition.id()));
	}

	public static boolean canIsolate(ServerPlayer player) {
		return !ResearchService.required(player) || allResearched(player);
	}

	public static boolean visible(ServerPlayer researcher, LivingEntity subject, GeneticTrait trait) {
		// A player always sees their own traits.
		return researcher == subject || !ResearchService.required(researcher) || canExtract(researcher, trait);
	}

	/**
	 * Adds the id only if the subject's genome value for the trait reaches the definition's
	 * minimum. Returns false, leaving the data untouched, for an unknown id, a value below the
	 * minimum or an id already known.
	 */
	static boolean learn(ServerPlayer researcher, LivingEntity subject, String id) {
		var definition = definition(id);
		if (definition == null || !definition.qualifies(GenomeData.read(subject, definition.trait()))) return false;
		var next = new HashSet<>(known(researcher));
		if (!next.add(id)) return false;
		researcher.setData(ResearchData.TRAITS, Set.copyOf(next));
		return true;
	}
}
