/*
 * Gives a living entity a server-side perceived identity, taken from a player-name string
 * attachment, and makes nearby mobs drop grudges against it when a new disguise starts. On each
 * server tick, the highest-priority enabled instance records an Active entry, keyed weakly by
 * entity. A new name or a new instance starts an Identity with a fresh session number and clears
 * aggro in range. The same name only re-runs a gentler clear during the first five ticks. Other
 * code calls identity or resembles to decide whether the entity passes as a given player. On the
 * client, tick only refreshes the player's display name once the paired name ability's synced
 * cache matches the attachment.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.entity.Human;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class AppearanceIdentityAbility extends Ability {
	/**
	 * Only name_attachment is required. range is limited to 1–256 and defaults to 64, priority is
	 * limited to 0–1000 and defaults to 50, and an empty name_ability means no paired name
	 * ability.
	 */
	public static final MapCodec<AppearanceIdentityAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("name_attachment").forGetter(a -> a.attachment),
			Codec.doubleRange(1, 256).optionalFieldOf("range", 64.0).forGetter(a -> a.range),
			Codec.BOOL.optionalFieldOf("clear_neutral_aggro", true).forGetter(a -> a.clearAggro),
			Codec.BOOL.optionalFieldOf("deceive_humans", true).forGetter(a -> a.deceive),
			Codec.intRange(0, 1000).optionalFieldOf("priority", 50).forGetter(a -> a.priority),
			Codec.STRING.optionalFieldOf("name_ability", "").forGetter(a -> a.nameAbility),
			propertiesCodec(), stateCodec(), energyBarUsagesCodec()
	).apply(i, AppearanceIdentityAbility::new));

	/**
	 * Server-side disguise state per entity, holding at most one entry each. Weak keys let an
	 * entry vanish once its entity is collected, even if lastTick never ran.
	 */
	private static final Map<LivingEntity, Active> ACTIVE = new WeakHashMap<>();
	/**
	 * Client-side record of the last name applied per instance, so the display name is refreshed
	 * once per change instead of every tick.
	 */
	private static final Map<AbilityInstance<?>, String> CLIENT_NAMES = new WeakHashMap<>();
	/**
	 * Incremented for every new disguise and never reset. Two disguises under the same name
	 * therefore still get different session numbers.
	 */
	private static long sessions;

	public record Identity(String name, long session) {}
	/**
	 * The instance is held weakly, so instance() returns null once it is collected. started is the
	 * entity's tickCount when the disguise began, which times the five-tick settling window.
	 */
	private record Active(WeakReference<AbilityInstance<?>> reference, Identity identity, int started) {
		AbilityInstance<?> instance() { return reference.get(); }
	}

	private final String attachment, nameAbility;
	private final double range;
	private final boolean clearAggro, deceive;
	private final int priority;

	public AppearanceIdentityAbility(String attachment, double range, boolean clearAggro, boolean deceive, int priority, String nameAbility, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
		super(properties, state, usages);
		this.attachment = attachment; this.range = range; this.clearAggro = clearAggro; this.deceive = deceive; this.priority = priority; this.nameAbility = nameAbility;
	}
	@Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.APPEARANCE_IDENTITY.get(); }

	@Override
	public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
		// The client never touches ACTIVE. It only waits for the server's name cache to arrive
		// through sync, then refreshes the display name.
		if (entity.level().isClientSide()) {
			if (enabled && !nameAbility.isBlank() && entity instanceof net.minecraft.world.entity.player.Player) {
				AbilityInstance<?> nameInstance = AbilityReference.parse(nameAbility).getInstance(entity);
				Component synced = nameInstance == null ? null : nameInstance.get(PalladiumDataComponents.Abilities.NAME_CHANGE_CACHED.get());
				String name = PlayerAttachments.get(entity, attachment);
				// Refreshes only when the synced cache already equals the attachment; refreshing
				// earlier could show the old name. Recording the name in CLIENT_NAMES makes later
				// ticks skip the refresh until the name changes again.
				if (synced != null && name.equals(synced.getString()) && !name.equals(CLIENT_NAMES.get(instance))) {
					CLIENT_NAMES.put(instance, name);
					((net.minecraft.world.entity.player.Player) entity).refreshDisplayName();
				}
			}
			return true;
		}
		if (!enabled) { remove(entity, instance); return true; }
		// Lower-priority instances do nothing, so only the instance that selected() picks can
		// write ACTIVE for this entity.
		if (selected(entity) != instance) return true;
		String name = PlayerAttachments.get(entity, attachment);
		// An empty or missing attachment ends this instance's disguise instead of recording a
		// blank identity.
		if (name == null || name.isBlank()) { remove(entity, instance); return true; }
		if (!nameAbility.isBlank() && entity instanceof net.minecraft.world.entity.player.Player player) {
			AbilityInstance<?> nameInstance = AbilityReference.parse(nameAbility).getInstance(entity);
			if (nameInstance != null && nameInstance.isEnabled()) {
				DataComponentType<Component> key = PalladiumDataComponents.Abilities.NAME_CHANGE_CACHED.get();
				Component current = nameInstance.get(key);
				// Writes the cached component only when it differs, so the name ability is not
				// rewritten and the display name is not refreshed every tick.
				if (current == null || !name.equals(current.getString())) {
					nameInstance.set(key, Component.literal(name));
					player.refreshDisplayName();
				}
			}
		}
		Active old = ACTIVE.get(entity);
		// Names compare case-insensitively, so a change from "Alex" to "alex" keeps the same
		// session. Example: with started 100, ticks 101–104 run the settling clear and tick 105
		// stops, because 105 - 100 is not below 5.
		if (old != null && old.instance() == instance && old.identity.name.equalsIgnoreCase(name)) {
			// Keep settling stale AI memories during the first few ticks of a disguise.
			if (clearAggro && entity.tickCount - old.started < 5) clearAggro(entity, range, true);
			return true;
		}
		// Reached on the first tick, on a name change, or when another instance took over. The
		// session number is bumped before it is stored.
		ACTIVE.put(entity, new Active(new WeakReference<>(instance), new Identity(name, ++sessions), entity.tickCount));
		if (clearAggro) clearAggro(entity, range);
		return true;
	}
	@Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
		// The client drops its refresh record. The server drops the ACTIVE entry, but only if this
		// instance owns it.
		if (entity.level().isClientSide()) CLIENT_NAMES.remove(instance);
		else remove(entity, instance);
	}
	private static void remove(LivingEntity entity, AbilityInstance<?> instance) {
		if (entity.level().isClientSide()) return;
		// Checks ownership, so disabling one instance cannot erase an entry written by a
		// different, higher-priority instance.
		Active old = ACTIVE.get(entity); if (old != null && old.instance() == instance) ACTIVE.remove(entity);
	}
	/**
	 * Returns null when no instance is enabled. On equal priority, Stream.max keeps the earlier
	 * instance in the lookup's order.
	 */
	private static AbilityInstance<?> selected(LivingEntity entity) {
		return AbilityLookup.enabledInstances(entity, FenviliaAbilities.APPEARANCE_IDENTITY.get()).stream()
				.max(Comparator.comparingInt(i -> i.getAbility().priority)).orElse(null);
	}
	public static Identity identity(LivingEntity entity) {
		if (entity.level().isClientSide()) return null;
		Active active = ACTIVE.get(entity); var instance = active == null ? null : active.instance();
		// The stored identity counts only while its instance is still alive, is still the selected
		// one, and has deceive_humans on. Otherwise callers get null, as they always do on the
		// client.
		return instance != null && instance == selected(entity) && ((AppearanceIdentityAbility) instance.getAbility()).deceive ? active.identity : null;
	}
	public static boolean resembles(LivingEntity entity, UUID uuid) {
		Identity identity = identity(entity);
		if (identity == null || uuid == null || !(entity.level() instanceof ServerLevel level)) return false;
		var player = level.getServer().getPlayerList().getPlayer(uuid);
		// Prefers the online player's profile name. For offline UUIDs it falls back to the
		// server's name-to-id cache, and an unknown UUID gives false.
		if (player != null) return player.getGameProfile().name().equalsIgnoreCase(identity.name);
		return level.getServer().services().nameToIdCache().get(uuid)
				.map(profile -> profile.name().equalsIgnoreCase(identity.name)).orElse(false);
	}

	public static void clearAggro(LivingEntity entity, double range) { clearAggro(entity, range, false); }
	/**
	 * The persistent flag is true only for the five-tick settling passes, and it leaves Human mobs
	 * alone there.
	 */
	private static void clearAggro(LivingEntity entity, double range, boolean persistent) {
		if (!(entity.level() instanceof ServerLevel level)) return;
		// The box is inflated and then cut down to a true sphere of radius range. Hostile Enemy
		// mobs are skipped unless they are also NeutralMob.
		for (Mob mob : level.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(range),
				mob -> mob.distanceToSqr(entity) <= range * range && (!(mob instanceof Enemy) || mob instanceof NeutralMob)
						&& (!persistent || !(mob instanceof Human)))) {
			boolean targeting = mob.getTarget() == entity;
			boolean hostileCandidate = targeting || mob.getLastHurtByMob() == entity || mob.getLastHurtByPlayer() == entity;
			// Stops running target goals only for mobs that target or remember this entity, so
			// unrelated targeting elsewhere is not disturbed.
			if (hostileCandidate) mob.targetSelector.getAvailableGoals().stream().filter(WrappedGoal::isRunning).forEach(WrappedGoal::stop);
			if (mob.getLastHurtByPlayer() == entity && entity instanceof net.minecraft.world.entity.player.Player player) mob.setLastHurtByPlayer(player, 0);
			// Neutral mobs calm down if they target the entity or hold a persistent anger target
			// that matches it.
			if (mob instanceof NeutralMob neutral && (targeting || neutral.getPersistentAngerTarget() != null && neutral.getPersistentAngerTarget().matches(entity))) neutral.stopBeingAngry();
			if (targeting) mob.setTarget(null);
			if (mob.getLastHurtByMob() == entity) mob.setLastHurtByMob(null);
			if (targeting) mob.getNavigation().stop();
			var brain = mob.getBrain();
			// getMemoryInternal returns null when the brain has no such memory module, and an
			// empty Optional when the module is unset. Both cases are checked before erasing.
			var hurt = brain.getMemoryInternal(net.minecraft.world.entity.ai.memory.MemoryModuleType.HURT_BY_ENTITY);
			if (hurt != null && hurt.orElse(null) == entity) brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.HURT_BY_ENTITY);
			var anger = brain.getMemoryInternal(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
			if (anger != null && entity.getUUID().equals(anger.orElse(null))) brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ANGRY_AT);
			var target = brain.getMemoryInternal(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
			// The walk target is erased together with the attack target, so the mob stops walking
			// toward the entity as well as forgetting it.
			if (target != null && target.orElse(null) == entity) {
				brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
				brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
			}
		}
	}
	public static void registerEvents() {
		// Cancels a new target for a Human whenever its deceivedBy reports that target, so a
		// disguise also blocks targeting from this point on.
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) -> {
			if (event.getNewAboutToBeSetTarget() instanceof LivingEntity target && event.getEntity() instanceof Human human
					&& human.deceivedBy(target))
				event.setNewAboutToBeSetTarget(null);
		});
	}

	public static final class Serializer extends FenviliaAbilitySerializer<AppearanceIdentityAbility> {
		@Override public MapCodec<AppearanceIdentityAbility> codec() { return CODEC; }
		@Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<net.threetag.palladium.power.ability.Ability, AppearanceIdentityAbility> b, net.minecraft.core.HolderLookup.Provider p) {
			// Text for Palladium's generated ability documentation. It does not change behaviour.
			b.setDescription("Reads a player-name string attachment as a temporary perceived identity. On each new disguise clears acquired aggression from nearby neutral/passive mobs, never ordinary hostile mobs. deceive_humans permits temporary owner/parent recognition and Follow/Stay without changing real ownership or genetics. Attacking a human breaks that human's trust for the disguise session. Does not render a skin or grant global invisibility.");
			b.add("name_attachment", TYPE_STRING, "String data attachment containing the impersonated player's real profile name.");
			b.add("range", TYPE_DOUBLE, "Radius for the one-time neutral aggro reset, 1-256; default 64. Does not load chunks.");
			b.add("clear_neutral_aggro", TYPE_BOOLEAN, "Forget neutral/passive retaliation on each new disguise, settling stale AI memories for five ticks, not for the full disguise; default true. Exposed humans are not cleared during settling.");
			b.add("deceive_humans", TYPE_BOOLEAN, "Enable temporary human owner/parent recognition; default true.");
			b.add("priority", TYPE_INT, "Match the paired skin-change priority. Only the highest enabled identity applies; default 50.");
			b.add("name_ability", TYPE_STRING, "Optional paired native name_change ability reference. Refreshes its synced name cache directly, including client display names, without privileged NBT text resolution.");
		}
	}
}
