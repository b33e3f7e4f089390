/*
 * Creates, on server start, the four scoreboard objectives fed by sprint distance, jumps, damage
 * dealt and damage taken, under the names DevelopmentProgression reads as fenvilia.attribute plus
 * each source's objective.
 */
package net.fenvilia.power;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class DevelopmentStatistics {
	private static final Map<String, String> CRITERIA = Map.of(
		"fenvilia.attribute.ran", "minecraft.custom:minecraft.sprint_one_cm",
		"fenvilia.attribute.jumps", "minecraft.custom:minecraft.jump",
		"fenvilia.attribute.damage_dealt", "minecraft.custom:minecraft.damage_dealt",
		"fenvilia.attribute.damage_taken", "minecraft.custom:minecraft.damage_taken");

	private DevelopmentStatistics() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> initialize(event.getServer()));
	}

	public static void initialize(MinecraftServer server) {
		ServerScoreboard board = server.getScoreboard();
		CRITERIA.forEach((name, criteriaName) -> {
			// Existing objectives are left as they are, so a restart keeps accumulated scores.
			if (board.getObjective(name) != null)
				return;
			// A criteria name that does not resolve throws instead of creating an objective
			// without criteria.
			var criteria = ObjectiveCriteria.byName(criteriaName)
				.orElseThrow(() -> new IllegalStateException("Missing vanilla statistic " + criteriaName));
			// The objective name doubles as its display name.
			board.addObjective(name, criteria, Component.literal(name), ObjectiveCriteria.RenderType.INTEGER, false,
				null);
		});
	}
}
