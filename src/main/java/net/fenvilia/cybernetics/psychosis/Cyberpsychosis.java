/*
 * Runs one psychotic episode at a time per player on the server. A per-player tick hook rolls once
 * a second while remaining stability is under 40, draws a registered episode by weight and opens a
 * Session holding its deadline, seed, chosen target and dimension. While the session is open, the
 * episode's tick actions run on their interval and each activated behaviour ticks; activate adds
 * behaviours and folds their flags into the synced visual data. Sessions live in the static ACTIVE
 * map by player UUID. stop removes the entry, then runs end actions, behaviour end hooks and
 * recorded cleanup, and finally resets the visual and collapsed data.
 */
package net.fenvilia.cybernetics.psychosis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.fenvilia.cybernetics.CyberneticStability;
import net.fenvilia.power.PowerAttributes;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.enabling.ConditionalKeyBindEnablingHandler;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.util.PlayerUtil;

/// The randomised psychotic-episode system. Episodes are data ([Episode]) selected at weighted
/// random while remaining stability is below 40, scripted through data-driven actions and composed
/// of named [Behaviour]s whose flags are combined into one visual state. One episode is active per
/// player at a time; active episodes are kept in memory only and dropped when the server stops.
public final class Cyberpsychosis {
	/**
	 * A named piece of episode logic: publish ORs its flags into the visual state, begin runs once
	 * when activate first adds its id, tick runs every player tick while the session is open, and
	 * end runs from stop.
	 */
	public interface Behaviour {
		default int flags() { return 0; }
		default void begin(ServerPlayer player, Session session) {}
		default void tick(ServerPlayer player, Session session) {}
		default void end(ServerPlayer player, Session session) {}
	}

	/**
	 * Behaviours by id in registration order, filled by register; registerBehaviour refuses a
	 * second entry with the same id.
	 */
	private static final Map<String, Behaviour> BEHAVIOURS = new LinkedHashMap<>();
	/**
	 * Open sessions by player UUID; start refuses a player who already has one, so each player
	 * holds at most one.
	 */
	private static final Map<UUID, Session> ACTIVE = new HashMap<>();

	/**
	 * Mutable state of one running episode, created only by start and closed by stop.
	 */
	public static final class Session {
		public final Episode episode;
		public final EpisodeProgram program;
		/**
		 * Absolute game times: the session expires in tick once the level time reaches until.
		 */
		public final long began, until;
		public final long seed;
		public final UUID target;
		public final ResourceKey<Level> dimension;
		/**
		 * Insertion-ordered and duplicate-free, so activate can use the result of add to run begin
		 * only once per id.
		 */
		private final Set<String> behaviours = new LinkedHashSet<>();
		/**
		 * Undo tasks recorded by effect, run last in stop.
		 */
		private final List<Runnable> cleanup = new ArrayList<>();
		/**
		 * The ability that hijack pressed, which tick keeps aimed at the target and stop may
		 * release.
		 */
		private AbilityInstance<?> pressed;
		/**
		 * requestUsed allows one hijack attempt per session; releasePressed is true only when
		 * hijack found the key up; closed is set by stop.
		 */
		private boolean closed, requestUsed, releasePressed;
		Session(ServerPlayer player, Episode episode, LivingEntity target) {
			this.episode = episode;
			this.program = EpisodeProgram.get(episode, player.registryAccess());
			this.began = player.level().getGameTime();
			// Base duration scaled by the duration attribute and clamped to 1..12000 ticks, e.g.
			// 600 ticks × 1.5 gives 900.
			this.until = this.began + Math.clamp(Math.round(episode.durationTicks()
					* player.getAttributeValue(PowerAttributes.PSYCHOSIS_DURATION)), 1, 12_000);
			// Sent to the client in the visual state and also checked by hijack as the request
			// nonce.
			this.seed = player.getRandom().nextLong();
			this.target = target == null ? null : target.getUUID();
			this.dimension = player.level().dimension();
		}
		/**
		 * Resolves the stored UUID in the player's current level on every call and returns null
		 * when there is no target or it is missing, not living or dead.
		 */
		public LivingEntity target(ServerPlayer player) {
			return this.target != null && player.level().getEntity(this.target) instanceof LivingEntity e && e.isAlive() ? e : null;
		}
		public boolean closed() { return this.closed; }
	}

	private Cyberpsychosis() {}

	public static void registerBehaviour(String id, Behaviour behaviour) {
		if (BEHAVIOURS.putIfAbsent(id, behaviour) != null) throw new IllegalArgumentException("Duplicate psychosis behaviour " + id);
	}

	public static void requireBehaviour(String id) {
		if (!BEHAVIOURS.containsKey(id)) throw new IllegalArgumentException("Unknown cyberpsychosis behaviour " + id);
	}

	public static boolean activate(ServerPlayer player, Session session, String id) {
		// Rejects closed sessions and any session no longer registered for the player, so stale
		// action contexts cannot add behaviours after stop.
		if (session.closed || ACTIVE.get(player.getUUID()) != session) return false;
		requireBehaviour(id);
		// Publishes before begin so the new flags are visible first; adding an id that is already
		// active returns true without running begin again.
		if (session.behaviours.add(id)) {
			publish(player, session);
			BEHAVIOURS.get(id).begin(player, session);
		}
		return true;
	}

	/**
	 * Rebuilds the whole visual state each time, with the flags as the OR of every active
	 * behaviour and the target as its entity id, or -1 when there is none.
	 */
	private static void publish(ServerPlayer player, Session session) {
		int flags = 0;
		for (String id : session.behaviours) flags |= BEHAVIOURS.get(id).flags();
		LivingEntity target = session.target(player);
		player.setData(PsychosisState.VISUAL, new PsychosisState.Visual(session.episode.id(), flags,
				target == null ? -1 : target.getId(), session.until, session.episode.overlayColor(),
				session.episode.overlayOpacity(), session.episode.glitch(), session.seed));
	}

	private static void flag(String id, int flags) {
		registerBehaviour(id, new Behaviour() { @Override public int flags() { return flags; } });
	}

	/**
	 * Call this once: a second call throws on the first duplicate behaviour id.
	 */
	public static void register(IEventBus modBus) {
		PsychosisState.register(modBus);
		HijackRequest.register(modBus);
		registerBehaviour("misidentification", new Behaviour() {
			public int flags() { return PsychosisState.MISIDENTIFICATION; }
			public void begin(ServerPlayer player, Session session) {
				LivingEntity target = session.target(player);
				sound(player, target == null ? player.position() : target.position(), SoundEvents.ZOMBIE_AMBIENT, 0.8F, 0.95F);
			}
		});
		flag("hijacking", PsychosisState.HIJACKING);
		flag("drift", PsychosisState.DRIFT);
		flag("fixation", PsychosisState.FIXATION);
		registerBehaviour("blackout", new Behaviour() {
			public int flags() { return PsychosisState.BLACKOUT; }
			// The visual reset in stop also clears COLLAPSED, so the flag is cleared even if this
			// end hook is never reached.
			public void begin(ServerPlayer player, Session session) { player.setData(PsychosisState.COLLAPSED, true); }
			public void end(ServerPlayer player, Session session) { player.setData(PsychosisState.COLLAPSED, false); }
		});
		registerBehaviour("phantom", new Behaviour() {
			public int flags() { return PsychosisState.PHANTOM; }
			public void tick(ServerPlayer player, Session session) {
				// Fires once every 20 ticks, counted back from the deadline.
				if ((session.until - player.level().getGameTime()) % 20 != 0) return;
				double angle = player.getRandom().nextDouble() * Math.PI * 2;
				// A random point on a circle of radius 3 around the player, at the player's
				// height.
				Vec3 at = player.position().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
				sound(player, at, player.getRandom().nextBoolean() ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.GRAVEL_STEP, 0.45F, 0.9F + player.getRandom().nextFloat() * 0.2F);
			}
		});
		NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> { if (event.getEntity() instanceof ServerPlayer p) tick(p); });
		NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) stop(p); });
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) stop(p); });
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) stop(p); });
		NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> EpisodeProgram.prepare(event.getServer()));
		// Discards sessions without running their end actions, behaviour end hooks or cleanup.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { ACTIVE.clear(); EpisodeProgram.clear(); });
	}

	/// Mean seconds between episodes: one minute at no remaining stability, thirty minutes at 40 or more.
	public static double meanSeconds(double remaining) { return 60 + 29 * 60 * Math.clamp(remaining / 40, 0, 1); }

	/// The severity-easing formula: base weight times multiplier^severity.
	public static double weight(Episode episode, double severityMultiplier) {
		// Example: base weight 2, multiplier 0.5, severity 2 gives 2 × 0.25 = 0.5. Negative
		// multipliers count as 0, which zeroes severity 1 and 2 episodes while severity 0 keeps
		// its base weight.
		return episode.weight() * Math.pow(Math.max(0, severityMultiplier), episode.severity());
	}

	/// One weighted draw: every passing-condition episode scaled by its severity band.
	public static Episode choose(ServerPlayer player) {
		double severity = player.getAttributeValue(PowerAttributes.PSYCHOSIS_SEVERITY);
		// Eligibility is decided by each episode's compiled conditions for this player.
		List<Episode> pool = FenviliaRegistries.CYBERPSYCHOSIS.entries().values().stream()
				.filter(episode -> EpisodeProgram.get(episode, player.registryAccess()).eligible(player))
				.toList();
		double total = pool.stream().mapToDouble(episode -> weight(episode, severity)).sum();
		// An empty pool, or one whose weights all fall to zero, yields null.
		if (total <= 0) return null;
		double roll = player.getRandom().nextDouble() * total;
		// Walks the cumulative weights: with weights 1 and 3 (total 4) and a roll of 2.5,
		// subtracting 1 leaves 1.5, then subtracting 3 goes below zero, so the second episode is
		// chosen.
		for (Episode episode : pool) if ((roll -= weight(episode, severity)) < 0) return episode;
		return null;
	}

	/**
	 * Lower ranks are preferred: players 0, tamed animals 1, non-hostile mobs with no current
	 * target 2, everything else 3, which target excludes.
	 */
	public static int priority(LivingEntity entity) {
		return entity instanceof Player ? 0 : entity instanceof TamableAnimal animal && animal.isTame() ? 1
				: entity instanceof Mob mob && (!(mob instanceof Enemy) && mob.getTarget() == null) ? 2 : 3;
	}

	public static LivingEntity target(ServerPlayer player) {
		// Searches 32 blocks around the player's bounding box and picks the lowest rank, breaking
		// ties by nearest squared distance.
		return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32),
				entity -> entity != player && entity.isAlive() && !entity.isSpectator() && priority(entity) < 3).stream()
				.min(Comparator.comparingInt(Cyberpsychosis::priority)
						.thenComparingDouble(player::distanceToSqr)).orElse(null);
	}

	public static boolean start(ServerPlayer player, Episode requested) {
		if (requested == null || ACTIVE.containsKey(player.getUUID()) || !player.isAlive() || player.isSpectator()) return false;
		EpisodeProgram program = EpisodeProgram.get(requested, player.registryAccess());
		if (!program.eligible(player)) return false;
		Session session = new Session(player, requested, target(player));
		// Registered before the start actions run so that activate and effect, called from those
		// actions, accept this session.
		ACTIVE.put(player.getUUID(), session);
		try {
			Action.runList(program.start(), EpisodeProgram.context(player, session));
			// Publishes again so episodes whose start actions activate no behaviour still send
			// their visual state.
			publish(player, session);
			return true;
		} catch (RuntimeException failure) {
			// Undoes any partial start (end actions, end hooks, cleanup, visual reset) before
			// rethrowing with the episode id.
			stop(player);
			throw new IllegalStateException("Starting episode " + requested.id(), failure);
		}
	}

	public static void stop(ServerPlayer player) {
		// Removed first, so a nested stop from end actions or events finds nothing; closed then
		// makes activate and the effect action ignore this session.
		Session session = ACTIVE.remove(player.getUUID());
		try {
			if (session == null) return;
			session.closed = true;
			// Releases the key only when hijack pressed it from the up state, leaving keys the
			// player already held untouched.
			if (session.pressed != null && session.releasePressed
					&& session.pressed.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler handler)
				handler.onKeyReleased(player, session.pressed);
			// Nested finally blocks make sure end hooks and cleanup still run if an earlier step
			// throws; the outer block resets the visual data even when there was no session.
			try { Action.runList(session.program.end(), EpisodeProgram.context(player, session)); }
			finally {
				try { for (String id : session.behaviours) BEHAVIOURS.get(id).end(player, session); }
				finally { session.cleanup.forEach(Runnable::run); }
			}
		} finally {
			player.setData(PsychosisState.VISUAL, PsychosisState.NONE);
			player.setData(PsychosisState.COLLAPSED, false);
		}
	}

	private static void tick(ServerPlayer player) {
		Session session = ACTIVE.get(player.getUUID());
		double remaining = CyberneticStability.remainingValue(player);
		if (session != null) {
			// Ends the episode on death, spectator mode, dimension change, deadline or recovery to
			// 40 stability, before anything else runs this tick.
			if (!player.isAlive() || player.isSpectator() || !player.level().dimension().equals(session.dimension)
					|| player.level().getGameTime() >= session.until || remaining >= 40) { stop(player); return; }
			// Tick actions run every tickInterval ticks counted from began; e.g. an interval of 5
			// runs at offsets 0, 5, 10 and so on.
			if ((player.level().getGameTime() - session.began) % session.episode.tickInterval() == 0)
				Action.runList(session.program.tick(), EpisodeProgram.context(player, session));
			for (String id : session.behaviours) BEHAVIOURS.get(id).tick(player, session);
			if (session.pressed != null) {
				LivingEntity target = session.target(player);
				if (target != null) aim(player, target);
			}
			return;
		}
		// Without a session, it rolls only once every 20 ticks, and only while the player is
		// alive, not a spectator and below 40.
		if (player.tickCount % 20 != 0 || !player.isAlive() || player.isSpectator() || remaining >= 40) return;
		// Chance per roll is frequency over mean seconds; e.g. frequency 1 at remaining 20 gives
		// 60 + 1740 × 0.5 = 930, so about 1/930, and at 0 remaining it is 1/60.
		double chance = player.getAttributeValue(PowerAttributes.PSYCHOSIS_FREQUENCY) / meanSeconds(remaining);
		// choose may return null, which start rejects.
		if (player.getRandom().nextDouble() < chance) start(player, choose(player));
	}

	public static void aim(LivingEntity player, LivingEntity target) {
		Vec3 d = target.getEyePosition().subtract(player.getEyePosition());
		// Minecraft yaw convention: a target along +z gives 0°, and one along +x gives −90°; the
		// pitch is negative when the target is above.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		player.setYRot(yaw); player.setYHeadRot(yaw); player.setXRot(pitch);
	}

	public static void hijack(ServerPlayer player, HijackRequest request) {
		Session session = ACTIVE.get(player.getUUID());
		// The request must echo the session seed, the hijacking behaviour must be active and
		// ability input must not be blocked.
		if (session == null || session.seed != request.nonce() || session.requestUsed
				|| !session.behaviours.contains("hijacking") || StasisControl.abilityInputBlocked(player)) return;
		// Marked before the ability is parsed, so a malformed or refused request still uses up the
		// single attempt.
		session.requestUsed = true;
		AbilityInstance<?> instance;
		try { instance = AbilityReference.parse(request.ability()).getInstance(player); }
		catch (RuntimeException ignored) { return; }
		if (instance == null || !instance.isUnlocked() || instance.getAbility().getProperties().isHiddenInBar()
				|| !(instance.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler handler)
				|| handler.getRemainingCooldown(instance) > 0) return;
		if (handler instanceof ConditionalKeyBindEnablingHandler conditional && !conditional.acceptsInput(player, instance)) return;
		LivingEntity target = session.target(player);
		if (target != null) aim(player, target);
		// Records whether the key was up before this press, which stop uses to decide whether to
		// release it.
		session.releasePressed = !instance.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
		handler.onKeyPressed(player, instance);
		session.pressed = instance;
	}

	static void effect(LivingEntity target, Session session, Holder<MobEffect> effect, int amplifier) {
		MobEffectInstance existing = target.getEffect(effect);
		MobEffectInstance backup = existing == null ? null : new MobEffectInstance(existing);
		int duration = (int) (session.until - target.level().getGameTime());
		// Leaves a stronger effect, or an equal one lasting at least as long, in place, and
		// registers no cleanup for it.
		if (existing != null && (existing.getAmplifier() > amplifier
				|| existing.getAmplifier() == amplifier && existing.getDuration() >= duration)) return;
		target.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false));
		// The stored instance is captured so cleanup can tell whether this application is still
		// the one present.
		MobEffectInstance adopted = target.getEffect(effect);
		long began = target.level().getGameTime();
		session.cleanup.add(() -> {
			MobEffectInstance current = target.getEffect(effect);
			// Cleanup leaves the effect alone if it was replaced, re-levelled or its remaining
			// time differs from the expected value by more than 2 ticks.
			int expected = Math.max(0, duration - (int) (target.level().getGameTime() - began));
			if (current != null && (current != adopted || current.getAmplifier() != amplifier
					|| Math.abs(current.getDuration() - expected) > 2)) return;
			if (current != null) target.removeEffect(effect);
			if (backup != null) {
				// The superseded effect returns with the elapsed time subtracted; e.g. a 400-tick
				// backup after 150 ticks comes back with 250, and it is dropped if nothing
				// remains, unless it was infinite.
				int remaining = backup.isInfiniteDuration() ? MobEffectInstance.INFINITE_DURATION
						: backup.getDuration() - (int) (target.level().getGameTime() - began);
				if (remaining > 0 || backup.isInfiniteDuration()) target.addEffect(new MobEffectInstance(effect, remaining, backup.getAmplifier(), backup.isAmbient(), backup.isVisible()));
			}
		});
	}

	private static void sound(ServerPlayer player, Vec3 at, SoundEvent sound, float volume, float pitch) {
		PlayerUtil.playSound(player, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}
}
