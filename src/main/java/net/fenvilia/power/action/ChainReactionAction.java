/*
 * Runs a delayed chain reaction on the server. execute wraps the context entity in a Reaction and
 * appends it to a per-server deque in PENDING. After each server tick, tick shares a 64-pulse
 * budget among the queued reactions. A pulse infects living entities within spread, runs pulse
 * actions at the pulsing entity and damages everything within the damage radius. Each reaction
 * queues an entity at most once, tracked by UUID, and runs its pending actions as it is queued;
 * reactions with no pulses left are dropped, and a server's entry goes when none remain or it
 * stops.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/**
 * Infects nearby life over one or more ticks and detonates as each source pulses.
 * A parameterized pending action runs once per newly infected entity; the action
 * list runs when the newly infected entity pulses.
 */
public final class ChainReactionAction extends Action {

	/**
	 * Both radii are capped at 32 blocks and pulses_per_tick at 64, which matches the shared
	 * per-tick budget in tick. A max_targets of 0 means no limit, because enqueue only checks the
	 * limit when it is nonzero.
	 */
	public static final MapCodec<ChainReactionAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.doubleRange(0.0D, 32.0D).optionalFieldOf("spread_radius", 7.0D).forGetter(a -> a.spread),
			Codec.doubleRange(0.0D, 32.0D).optionalFieldOf("damage_radius", 5.0D).forGetter(a -> a.radius),
			Codec.floatRange(0.0F, 1000.0F).optionalFieldOf("damage", 25.0F).forGetter(a -> a.damage),
			Identifier.CODEC.optionalFieldOf("damage_type", Identifier.parse("minecraft:player_explosion"))
					.forGetter(a -> a.damageType),
			Codec.intRange(1, 1200).optionalFieldOf("delay_ticks", 1).forGetter(a -> a.delay),
			Codec.intRange(1, 64).optionalFieldOf("pulses_per_tick", 16).forGetter(a -> a.budget),
			Codec.intRange(0, 1000000).optionalFieldOf("max_targets", 0).forGetter(a -> a.maximum),
			Action.LIST_CODEC.optionalFieldOf("pulse_actions", List.of()).forGetter(a -> a.actions),
			Action.LIST_CODEC.optionalFieldOf("pending_actions", List.of()).forGetter(a -> a.pendingActions)
	).apply(instance, (spread, radius, damage, type, delay, budget, limit, actions, pending) ->
			new ChainReactionAction(spread, radius, damage, type, delay, budget, limit, actions, pending)));

	/**
	 * Shared by every instance and keyed by server, so reactions from different actions on one
	 * server compete for the same 64-pulse budget. It is written by execute and drained by tick.
	 */
	private static final Map<MinecraftServer, ArrayDeque<Reaction>> PENDING = new HashMap<>();

	private final double spread, radius;
	private final float damage;
	private final Identifier damageType;
	private final int delay, budget, maximum;
	private final List<Action> actions, pendingActions;

	/**
	 * Equivalent to the full constructor with no pending actions.
	 */
	public ChainReactionAction(double spread, double radius, float damage, Identifier damageType, int delay,
	                           int budget, int maximum, List<Action> actions) {
		this(spread, radius, damage, damageType, delay, budget, maximum, actions, List.of());
	}

	public ChainReactionAction(double spread, double radius, float damage, Identifier damageType, int delay,
	                           int budget, int maximum, List<Action> actions, List<Action> pendingActions) {
		this.spread = spread;
		this.radius = radius;
		this.damage = damage;
		this.damageType = damageType;
		this.delay = delay;
		this.budget = budget;
		this.maximum = maximum;
		// Stores unmodifiable copies, so later changes to the caller's lists do not alter a
		// reaction that is already running.
		this.actions = List.copyOf(actions);
		this.pendingActions = List.copyOf(pendingActions);
	}

	/**
	 * due is an absolute game time, compared against level.getGameTime() in advance.
	 */
	private record Pulse(LivingEntity target, long due) {
	}

	/**
	 * Holds the state of one execute call. The owner is held weakly so a long reaction does not
	 * keep it reachable; once it is cleared, later damage sources carry no causing entity.
	 */
	private static final class Reaction {
		final ChainReactionAction action;
		final ServerLevel level;
		final WeakReference<LivingEntity> owner;
		final ArrayDeque<Pulse> pulses = new ArrayDeque<>();
		final HashSet<UUID> visited = new HashSet<>();

		Reaction(ChainReactionAction action, ServerLevel level, LivingEntity seed, LivingEntity owner) {
			this.action = action;
			this.level = level;
			this.owner = new WeakReference<>(owner);
			// The seed goes through enqueue like any neighbour, so it counts toward max_targets
			// and its pending actions run at once. For example, at game time 100 with delay_ticks
			// 3 it is due at 103.
			enqueue(seed, level.getGameTime() + action.delay);
		}

		void enqueue(LivingEntity target, long due) {
			// The limit is checked before adding, so with max_targets 3 the fourth distinct entity
			// is refused. Because visited never shrinks, an entity that has pulsed can never be
			// infected again by the same reaction.
			if ((action.maximum != 0 && visited.size() >= action.maximum) || !visited.add(target.getUUID()))
				return;
			pulses.addLast(new Pulse(target, due));
			// Runs at infection time, so inside advance it fires while the neighbour scan is still
			// in progress.
			net.threetag.palladium.logic.action.Action.runList(action.pendingActions, DataContext.forEntity(target));
		}

		/**
		 * Every enqueue uses the current game time plus the same delay, and game time never
		 * decreases, so the deque is sorted by due time. Stopping at the first pulse that is not
		 * yet due therefore skips nothing. Returns the number of pulses consumed, never more than
		 * min(permits, pulses_per_tick).
		 */
		int advance(int permits) {
			int used = 0;
			while (used < Math.min(permits, action.budget) && !pulses.isEmpty()
					&& pulses.getFirst().due <= level.getGameTime()) {
				Pulse pulse = pulses.removeFirst();
				used++;
				LivingEntity entity = pulse.target;
				// An entity that has changed level still uses a permit but neither spreads nor
				// deals damage.
				if (entity.level() != level)
					continue;
				// The box query is widened to a sphere test. Entities tagged
				// fenvilia.vortex_visual are never infected, but they can still be damaged below.
				for (LivingEntity next : level.getEntitiesOfClass(LivingEntity.class,
						entity.getBoundingBox().inflate(action.spread), e -> e.isAlive() && !e.entityTags().contains("fenvilia.vortex_visual") && e.distanceToSqr(entity) <= action.spread * action.spread))
					enqueue(next, level.getGameTime() + action.delay);
				// Runs after the neighbour scan, so the pending actions of newly infected entities
				// fire before this entity's pulse actions.
				net.threetag.palladium.logic.action.Action.runList(action.actions, DataContext.forEntity(entity));
				// Built on every pulse. lookupOrThrow and getOrThrow throw if the configured
				// damage type is not registered.
				DamageSource source = new DamageSource(level.registryAccess()
						.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, action.damageType)), owner.get());
				// The box only narrows the search; the predicate below keeps a true sphere of
				// radius damage_radius around the pulsing entity.
				AABB box = entity.getBoundingBox().inflate(action.radius);
				// The sphere includes the pulsing entity itself at distance zero, and it has no
				// tag filter, so entities that are never infected can still be hurt.
				for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
						e -> e.isAlive() && e.distanceToSqr(entity) <= action.radius * action.radius))
					victim.hurtServer(level, source, action.damage);
			}
			return used;
		}
	}

	/**
	 * Returns true once the reaction is queued, before any pulse happens. The owner is
	 * PositionActionsAction.source if present, otherwise the power instance's entity, otherwise
	 * null.
	 */
	@Override public boolean execute(DataContext context) {
		if (!(context.getEntity() instanceof LivingEntity entity)
				|| !(entity.level() instanceof ServerLevel level))
			return false;
		LivingEntity owner = PositionActionsAction.source(context) != null
				? PositionActionsAction.source(context) : context.getPowerInstance() != null
				? context.getPowerInstance().getEntity() : null;
		// Appended at the tail, so a new reaction is advanced after those already waiting.
		PENDING.computeIfAbsent(level.getServer(), ignored -> new ArrayDeque<>())
				.addLast(new Reaction(this, level, entity, owner));
		return true;
	}

	/**
	 * Round-robin over the reactions present at the start of the tick: remaining stops a re-added
	 * reaction from running twice in one tick. For example, with five busy reactions each allowed
	 * 16 pulses, four use all 64 and the fifth stays at the head, so it runs first on the next
	 * tick.
	 */
	public static void tick(MinecraftServer server) {
		ArrayDeque<Reaction> queue = PENDING.get(server);
		if (queue == null)
			return;
		int budget = 64;
		for (int remaining = queue.size(); remaining > 0 && budget > 0; remaining--) {
			Reaction reaction = queue.removeFirst();
			// A reaction whose next pulse is not yet due returns 0 and costs nothing.
			budget -= reaction.advance(budget);
			// Only reactions with pulses still queued go back on the tail; spent ones are dropped
			// here.
			if (!reaction.pulses.isEmpty())
				queue.addLast(reaction);
		}
		if (queue.isEmpty())
			PENDING.remove(server);
	}

	/** Registers the shared server-lifetime tick hook. */
	public static void registerEvents() {
		// Each call adds one more listener, so this must be registered once or tick would run
		// repeatedly per server tick.
		NeoForge.EVENT_BUS.addListener(
				ServerTickEvent.Post.class, event -> tick(event.getServer()));
		// Drops any unfinished reactions so the map does not hold a stopped server or its
		// entities.
		NeoForge.EVENT_BUS.addListener(
				ServerStoppedEvent.class, event -> PENDING.remove(event.getServer()));
	}

	@Override public ActionSerializer<?> getSerializer() {
		return FenviliaAbilities.CHAIN_REACTION.get();
	}

	public static final class Serializer extends ActionSerializer<ChainReactionAction> {
		@Override public MapCodec<ChainReactionAction> codec() { return CODEC; }

		@Override
		public void addDocumentation(CodecDocumentationBuilder<Action, ChainReactionAction> b,
		                             HolderLookup.Provider p) {
			// pulses_per_tick limits one reaction per tick, while the 64 figure is the total
			// shared across all reactions on a server.
			b.setDescription("Delayed, active-only chain reaction among loaded living entities. Each entity pulses "
					+ "once per reaction. A shared 64-pulse server budget spreads work across ticks, not a gameplay limit.");
			b.add("spread_radius", SettingType.doubleRange(0.0D, 32.0D), "Propagation range; defaults to 7.");
			b.add("damage_radius", SettingType.doubleRange(0.0D, 32.0D), "Damage range per pulse; defaults to 5.");
			b.add("damage", SettingType.simple("number"), "Flat damage per pulse; defaults to 25.");
			b.add("damage_type", SettingType.simple("string"), "Damage type; defaults to minecraft:player_explosion.");
			b.add("delay_ticks", SettingType.intRange(1, 1200), "Delay before each newly infected target pulses; defaults to 1.");
			b.add("pulses_per_tick", SettingType.intRange(1, 64), "Per-reaction work budget; defaults to 16.");
			b.add("max_targets", SettingType.intRange(0, 1000000), "Optional total target limit. Zero (default) means no total limit.");
			b.add("pulse_actions", SettingType.simple("list"), "Native actions at each victim, for particles, sounds and other effects.");
			b.add("pending_actions", SettingType.simple("list"), "Actions once on infection, before the delayed pulse; useful for a visible charging power.");
		}
	}
}
