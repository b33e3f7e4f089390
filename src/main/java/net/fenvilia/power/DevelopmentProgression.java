/*
 * Turns vanilla statistic awards into slow growth of per-player development values. statAwarded
 * ORs a category bit into the shared PENDING map. Once a second, flush drains that map and calls
 * advance for players whose base power has an enabled development_progress ability. advance
 * compares each marked category's scoreboard score with a threshold scaled by a game rule. When
 * the score is reached, it adds 0.001 to the matching development attachment and resets the score.
 */
package net.fenvilia.power;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class DevelopmentProgression {
	/**
	 * Power that must hold the enabled development_progress ability before any progress is
	 * applied.
	 */
	private static final Identifier BASE = Identifier.parse("fenvilia:base_abilities");
	/**
	 * Each entry is scoreboard objective suffix, development attachment name and score threshold;
	 * list order fixes the bit index used by CATEGORIES.
	 */
	private static final List<Source> SOURCES = List.of(
		new Source("ran", "speed", 100000),
		new Source("jumps", "agility", 100),
		new Source("damage_dealt", "offense", 1400),
		new Source("damage_taken", "defense", 800));
	// Bit i of a category mask selects SOURCES.get(i)
	private static final Map<Identifier, Integer> CATEGORIES = Map.of(Stats.SPRINT_ONE_CM, 1, Stats.JUMP, 2,
		Stats.DAMAGE_DEALT, 4, Stats.DAMAGE_TAKEN, 8);
	/**
	 * Player to OR-ed category mask awaiting the next flush; entries leave on flush, logout or
	 * server stop.
	 */
	private static final Map<Player, Integer> PENDING = new HashMap<>();

	private DevelopmentProgression() {
	}

	public static void register() {
		// Lowest priority lets other listeners cancel the award first, which statAwarded then
		// honours.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DevelopmentProgression::statAwarded);
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
			if (!PENDING.isEmpty() && event.getServer().getTickCount() % 20 == 0)
				flush(event.getServer());
		});
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> PENDING.remove(event.getEntity()));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PENDING.clear());
	}

	public static void statAwarded(StatAwardEvent event) {
		if (event.isCanceled() || event.getEntity().level().isClientSide() || event.getStat().getType() != Stats.CUSTOM)
			return;
		Integer category = CATEGORIES.get(event.getStat().getValue());
		// Repeated awards OR into one mask, e.g. a jump (2) then damage dealt (4) leaves 6.
		if (category != null)
			PENDING.merge(event.getEntity(), category, (previous, next) -> previous | next);
	}

	public static void flush(MinecraftServer server) {
		for (Iterator<Map.Entry<Player, Integer>> iterator = PENDING.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Player, Integer> entry = iterator.next();
			Player player = entry.getKey();
			int categories = entry.getValue();
			// The entry is dropped before the checks, so a mask whose player fails them is
			// discarded rather than kept; removing through the iterator keeps the loop valid.
			iterator.remove();
			if (player.isRemoved() || player.level().getServer() != server)
				continue;
			EntityPowerHandler handler = PowerUtil.getPowerHandler(player);
			PowerInstance base = handler == null ? null : handler.getPowerInstance(BASE);
			AbilityInstance<?> ability = base == null ? null : base.getAbilities().get("development_progress");
			if (ability != null && ability.isEnabled())
				advance(player, categories);
		}
	}

	public static void advance(Player player, int categories) {
		if (!(player.level() instanceof ServerLevel level))
			return;
		ServerScoreboard board = level.getServer().getScoreboard();
		// The game rule is a percentage: 50 gives 0.5, so the speed threshold of 100000 becomes
		// 50000.
		double rate = level.getGameRules().get(PowerRules.ATTRIBUTE_PROGRESS_RATE.get()) / 100D;
		for (int i = 0; i < SOURCES.size(); i++) {
			// With categories 6, only i = 1 (agility) and i = 2 (offense) pass this test.
			if ((categories & 1 << i) == 0)
				continue;
			Source source = SOURCES.get(i);
			AttachmentType<Float> type = PlayerAttachments.type("fenvilia:" + source.development + "/development");
			if (!player.hasData(type) || player.getData(type) >= 1F)
				continue;
			Objective objective = board.getObjective("fenvilia.attribute." + source.objective);
			if (objective == null)
				continue;
			ReadOnlyScoreInfo score = board.getPlayerScoreInfo(player, objective);
			if (score == null || score.value() < source.threshold * rate)
				continue;
			// Adds 0.001 and rounds to five decimals so repeated float steps stay on thousandths,
			// e.g. 0.123 becomes 0.124; the cap keeps the value at most 1.
			float next = Math.min(1F, Math.round((player.getData(type) + 0.001F) * 100000F) / 100000F);
			player.setData(type, next);
			// Resetting to zero discards any score above the threshold, so the next step needs the
			// full scaled threshold again.
			board.getOrCreatePlayerScore(player, objective).set(0);
		}
	}

	private record Source(String objective, String development, int threshold) {
	}
}
