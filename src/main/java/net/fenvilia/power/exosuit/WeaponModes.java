/*
 * Tracks which exosuit weapon a player's mode-switch selector points at and keeps it pointing at a
 * fitted weapon. A listener on server player ticks calls tick. tick restores the mode saved on the
 * chest stack whenever the chest stack or selector changes, and falls back to the first fitted
 * weapon in a fixed priority order when the active one is not fitted. It then writes the result
 * back to the chest. installed and count map each mode string to the module class that answers for
 * it, and selected and held let weapon code ask whether its mode is the live choice.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

public final class WeaponModes {

	/**
	 * Only these four keys pass known; the other modes are matched by literal strings in
	 * installed, count and tick.
	 */
	public static final String MISSILE = "missile";
	public static final String BUNKER = "bunker";
	public static final String SHOULDER = "shoulder";
	public static final String FLARES = "flares";
	public static final Identifier POWER = Identifier.parse("fenvilia:items/exosuit/mark2");
	public static final String SELECTOR = "weapons";

	private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
		Registries.DATA_COMPONENT_TYPE, "fenvilia");
	/**
	 * Persistent, network-synced string on the chest stack that records the last active mode, so a
	 * chest equipped again later restores its choice.
	 */
	public static final Supplier<DataComponentType<String>> SAVED = COMPONENTS.registerComponentType(
		"exosuit_weapon_mode", builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

	/**
	 * Weak keys let an entry go once its player object is unreachable. tick also removes the entry
	 * whenever the player has no selector or no valid chest.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

	private WeaponModes() {
	}

	// Last seen chest stack and selector per player, used to restore the saved mode once per change.
	private static final class State {

		/**
		 * Compared by reference in tick, so any new stack object, even an equal one, triggers a
		 * restore from SAVED.
		 */
		ItemStack chest = ItemStack.EMPTY;
		AbilityInstance<?> selector;
	}

	/**
	 * The component type is registered on the bus passed in. The tick listener goes on the game
	 * bus and ignores non-server players.
	 */
	public static void register(IEventBus bus) {
		COMPONENTS.register(bus);
		NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
			if (event.getEntity() instanceof ServerPlayer player)
				tick(player);
		});
	}

	private static boolean known(String value) {
		return MISSILE.equals(value) || BUNKER.equals(value) || SHOULDER.equals(value) || FLARES.equals(value);
	}

	/**
	 * Answers only for chest-mounted modes, except that the entity overload passes the legs stack
	 * for FLARES. thigh_grenade, knee_gun and any string outside the list fall through to known
	 * and give false. Missile and bunker share the last branch, which passes whether the value is
	 * the bunker key.
	 */
	public static boolean installed(ItemStack chest, String value) {
		return "arm_machine_gun".equals(value) ? HeavyArmGuns.installed(chest, false) :
			"arm_shotgun".equals(value) ? HeavyArmGuns.installed(chest, true) :
				"minigun".equals(value) ? HeavyMinigun.installed(chest) :
					"grenades".equals(value) ? PropulsionGrenades.capacity(chest) > 0 :
						"laser".equals(value) ? ArmLasers.installed(chest, 0)
							|| ArmLasers.installed(chest, 1) :
							FLARES.equals(value) ? FlareSystems.installed(chest) : SHOULDER.equals(value) ? ShoulderGuns.installed(chest) :
								known(value) && WristMissiles.installed(chest, BUNKER.equals(value));
	}

	/**
	 * A null entity gives false. Thigh grenades and knee guns need a heavy chest plus the legs
	 * module; flares read the legs slot, and every other mode reads the chest slot.
	 */
	public static boolean installed(LivingEntity entity, String value) {
		return entity != null && ("thigh_grenade".equals(value)
			? SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
				&& HeavyThighGrenades.installed(entity.getItemBySlot(EquipmentSlot.LEGS)) : "knee_gun".equals(value)
			? SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
				&& HeavyKneeGuns.installed(entity.getItemBySlot(EquipmentSlot.LEGS)) :
			installed(entity.getItemBySlot(FLARES.equals(value) ? EquipmentSlot.LEGS : EquipmentSlot.CHEST), value));
	}

	public static AbilityInstance<?> selector(LivingEntity entity) {
		if (entity == null)
			return null;
		var power = SuitModels.powerForPart(entity, 1);
		var ability = power == null ? null : net.fenvilia.power.AbilityLookup.get(power, SELECTOR);
		return ability != null && ability.getAbility() instanceof ModeSwitchAbility ? ability : null;
	}

	/**
	 * True when a selector exists, the mode is fitted and it is the selector's active key, whether
	 * or not the selector is enabled.
	 */
	public static boolean selected(LivingEntity entity, String value) {
		var selector = selector(entity);
		return selector != null && installed(entity, value) && value.equals(ModeSwitchAbility.getActiveKey(selector));
	}

	/**
	 * Same as selected, but the selector ability must also be enabled; WristMissiles.launch and
	 * requesting gate on this.
	 */
	public static boolean held(LivingEntity entity, String value) {
		var ability = selector(entity);
		return ability != null && ability.isEnabled() && selected(entity, value);
	}

	/**
	 * An unfitted mode counts 0. Missile and bunker share the final branch.
	 */
	public static int count(LivingEntity entity, String value) {
		return entity == null || !installed(entity, value) ? 0 :
			"thigh_grenade".equals(value) ? HeavyThighGrenades.total(entity.getItemBySlot(EquipmentSlot.LEGS))
				:
				"knee_gun".equals(value) ? HeavyKneeGuns.total(entity.getItemBySlot(EquipmentSlot.LEGS))
				: "arm_machine_gun".equals(value)
				? HeavyArmGuns.total(entity.getItemBySlot(EquipmentSlot.CHEST), false)
				: "arm_shotgun".equals(value) ? HeavyArmGuns.total(entity.getItemBySlot(EquipmentSlot.CHEST), true) :
				"minigun".equals(value) ? HeavyMinigun.count(entity.getItemBySlot(EquipmentSlot.CHEST)) :
					"grenades".equals(value)
						? PropulsionGrenades.total(entity.getItemBySlot(EquipmentSlot.CHEST)) :
						"laser".equals(value) ? ArmLasers.total(entity.getItemBySlot(EquipmentSlot.CHEST)) :
							FLARES.equals(value) ? FlareSystems.count(entity.getItemBySlot(EquipmentSlot.LEGS)) :
								SHOULDER.equals(value) ? ShoulderGuns.count(entity.getItemBySlot(EquipmentSlot.CHEST)) :
									WristMissiles.count(entity.getItemBySlot(EquipmentSlot.CHEST), BUNKER.equals(value));
	}

	public static void tick(ServerPlayer player) {
		var selector = selector(player);
		var chest = player.getItemBySlot(EquipmentSlot.CHEST);
		if (selector == null || !SuitModels.validRigPart(chest, 1)) {
			STATES.remove(player);
			return;
		}
		var state = STATES.computeIfAbsent(player, ignored -> new State());

		// This restore runs before the fallback below, so a saved mode that is still fitted wins
		// over the priority order. A saved value that installed rejects leaves the selector's key
		// as it was.
		if (state.chest != chest || state.selector != selector) {
			String saved = chest.getOrDefault(SAVED.get(), "");
			if (installed(player, saved))
				selector.set(PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get(), saved);
			state.chest = chest;
			state.selector = selector;
		}

		String active = ModeSwitchAbility.getActiveKey(selector);
		// Takes the first fitted mode in this order, or an empty key when nothing is fitted, and
		// writes the key only when it differs.
		if (!installed(player, active)) {
			active = installed(player, "thigh_grenade") ? "thigh_grenade" :
				installed(player, "knee_gun") ? "knee_gun" :
					installed(player, "arm_machine_gun") ? "arm_machine_gun" :
						installed(player, "arm_shotgun") ? "arm_shotgun" :
							installed(player, "minigun") ? "minigun" :
								installed(player, MISSILE) ? MISSILE : installed(player, BUNKER) ? BUNKER :
									installed(player, SHOULDER) ? SHOULDER : installed(player, FLARES) ? FLARES :
										installed(player, "laser") ? "laser" :
											installed(player, "grenades") ? "grenades" : "";

			var activeKey = PalladiumDataComponents.Abilities.MODE_SWITCH_ACTIVE_KEY.get();
			if (!active.equals(selector.getOrDefault(activeKey, "")))
				selector.set(activeKey, active);
		}

		// Mirrors the final choice onto the chest so the next restore finds it, and flags the
		// inventory as changed.
		if (!active.equals(chest.getOrDefault(SAVED.get(), ""))) {
			chest.set(SAVED.get(), active);
			player.getInventory().setChanged();
		}
	}
}
