/*
 * Decides when a heavy chest piece carries a usable arm gauntlet, keeps that gauntlet's rounds
 * inside the chest's container component, and fires it from server ticks and click edges. Every
 * change to stored rounds follows one pattern: read the module through module, edit a copy, then
 * swap it back with replace, which refuses if the module no longer equals the one read. Rifle fire
 * runs from tick through a per-side FireCadence while aim is held; shotgun fire runs from the
 * press edges that HeavyArmInput relays to inputEdge. Per-player timing lives in a Session kept in
 * a weak map and rebuilt whenever the chest stack object changes.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.Ammunition;
import net.fenvilia.weapon.FireCadence;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Heavy-suit arm gun modules. Eligibility, cadence, aiming and transactional ammo storage. */
public final class HeavyArmGuns {
	public static final String RIFLE = "fenvilia:heavy_machine_gun_gauntlet";
	public static final String SHOTGUN = "fenvilia:heavy_shotgun_gauntlet";
	/**
	 * Minimum aim animation timer value before ready lets a side fire.
	 */
	public static final int AIM_TICKS = 5;
	public static String id(boolean shotgun) { return shotgun ? SHOTGUN : RIFLE; }
	public static boolean kind(String id) { return RIFLE.equals(id) || SHOTGUN.equals(id); }
	public static String mode(boolean shotgun) { return shotgun ? "arm_shotgun" : "arm_machine_gun"; }
	/**
	 * Both valid and craft reject a gauntlet holding more than this, and load fills only up to it.
	 */
	public static int capacity(boolean shotgun) { return shotgun ? 15 : 150; }
	/**
	 * Accepts either the gauntlet item or the plain gun it is built from, so the same checks cover
	 * both.
	 */
	public static boolean item(ItemStack s, boolean shotgun) { return !s.isEmpty() && (s.is(AssemblyDefinitions.item(id(shotgun))) || s.is(AssemblyDefinitions.item(shotgun ? "fenvilia:m26_mass" : "fenvilia:fn_f2000"))); }
	public static boolean matches(ItemStack s, boolean shotgun, int side) { return item(s, shotgun) && ArmWeaponSlots.at(s, side); }
	/**
	 * Rifle rounds are bullet-family items with no Ammunition form; shotgun rounds are
	 * shotgun-family items that must have one. Grenades are rejected for both.
	 */
	public static boolean ammunition(ItemStack s, boolean shotgun) { return WeaponService.bullet(s).map(b -> b.ammunitionFamily().equals(shotgun ? "shotgun" : "bullet") && !WeaponService.grenade(b) && (shotgun ? Ammunition.form(b) != null : Ammunition.form(b) == null)).orElse(false); }
	private static List<ItemStack> rounds(ItemStack s) { return MountedGunAmmo.rounds(s); }
	/**
	 * A module is usable only as a single item whose stored rounds are all compatible, within
	 * stack size, identical to the first stack and together within capacity; an empty store
	 * passes. Example: rifle stacks of 64, 64 and 22 total 150 and pass, one more round fails.
	 */
	public static boolean valid(ItemStack s, boolean shotgun) {
		if (!item(s, shotgun) || s.getCount() != 1) return false;
		List<ItemStack> all = rounds(s); int count = 0;
		for (ItemStack a : all) {
			if (!ammunition(a, shotgun) || a.getCount() > a.getMaxStackSize() || !ItemStack.isSameItemSameComponents(a, all.getFirst())) return false;
			count += a.getCount();
		}
		return count <= capacity(shotgun);
	}
	public static boolean supports(ItemStack chest, ItemStack s, boolean shotgun) { return SuitModels.heavy(chest) && valid(s, shotgun); }
	public static ItemStack module(ItemStack chest, boolean shotgun, int side) {
		if (!SuitModels.heavy(chest)) return ItemStack.EMPTY;
		// An invalid match is reported as empty, so count, load, unload, fire and every installed
		// check treat it as not fitted.
		ItemStack found = ModuleCopies.single(chest, s -> (s.is(AssemblyDefinitions.item(id(shotgun))) || s.is(AssemblyDefinitions.item(shotgun ? "fenvilia:m26_mass" : "fenvilia:fn_f2000"))) && ArmWeaponSlots.at(s, side));
		return valid(found, shotgun) ? found : ItemStack.EMPTY;
	}
	public static boolean installed(ItemStack chest, boolean shotgun, int side) { return !module(chest, shotgun, side).isEmpty(); }
	/**
	 * True if either side carries a valid gauntlet of that kind.
	 */
	public static boolean installed(ItemStack chest, boolean shotgun) { return installed(chest, shotgun, 0) || installed(chest, shotgun, 1); }
	public static boolean shell(LivingEntity e, int side) { ItemStack c = e.getItemBySlot(EquipmentSlot.CHEST); return installed(c, false, side) || installed(c, true, side); }
	public static int count(ItemStack chest, boolean shotgun, int side) { return rounds(module(chest, shotgun, side)).stream().mapToInt(ItemStack::getCount).sum(); }
	public static int total(ItemStack chest, boolean shotgun) { return count(chest, shotgun, 0) + count(chest, shotgun, 1); }
	/**
	 * Writes after over the chest slot holding this kind and side only if before still equals the
	 * current module; otherwise returns false and leaves the chest untouched, which callers report
	 * as the module having changed.
	 */
	private static boolean replace(ItemStack chest, boolean shotgun, int side, ItemStack before, ItemStack after) {
		if (before.isEmpty() || !ItemStack.matches(before, module(chest, shotgun, side))) return false;
		ArrayList<ItemStack> all = new ArrayList<>(chest.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
		for (int n = 0; n < all.size(); n++) if (matches(all.get(n), shotgun, side)) { all.set(n, after); chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(all)); return true; }
		return false;
	}
	/** Builds the gauntlet from the matching gun in escrow; its loaded rounds and custom name carry over. */
	public static ItemStack craft(String id, List<ItemStack> escrow) {
		boolean shotgun = SHOTGUN.equals(id);
		String gun = shotgun ? "fenvilia:m26_mass" : "fenvilia:fn_f2000";
		ItemStack source = escrow.stream().filter(s -> s.is(AssemblyDefinitions.item(gun))).findFirst().orElse(ItemStack.EMPTY);
		if (source.isEmpty()) return ItemStack.EMPTY;
		ItemStack result = new ItemStack(AssemblyDefinitions.item(id));
		WeaponComponents.Magazine mag = WeaponService.magazine(source);
		// Splits the magazine into max-size stacks, e.g. 150 rounds with a stack size of 64 become
		// 64, 64 and 22.
		if (mag.rounds() > 0) {
			ItemStack ammo = new ItemStack(AssemblyDefinitions.item(mag.bullet()), mag.rounds());
			// A magazine of the wrong round type or over capacity yields no gauntlet at all rather
			// than dropping rounds.
			if (!ammunition(ammo, shotgun) || mag.rounds() > capacity(shotgun)) return ItemStack.EMPTY;
			ArrayList<ItemStack> stacks = new ArrayList<>();
			for (int left = mag.rounds(); left > 0; left -= ammo.getMaxStackSize()) stacks.add(ammo.copyWithCount(Math.min(left, ammo.getMaxStackSize())));
			result.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stacks));
		}
		if (source.has(DataComponents.CUSTOM_NAME)) result.set(DataComponents.CUSTOM_NAME, source.get(DataComponents.CUSTOM_NAME));
		return result;
	}
	/**
	 * Moves compatible rounds from the player into the module up to capacity and returns a message
	 * for the player. Example: a rifle holding 100 offered stacks of 30 and 40 takes 30, then 20,
	 * and stops at room 0.
	 */
	public static String load(ServerPlayer p, ItemStack chest, boolean shotgun, int side) {
		ItemStack original = module(chest, shotgun, side); if (original.isEmpty()) return "Fit the gauntlet first.";
		ArrayList<ItemStack> all = new ArrayList<>(rounds(original)); int room = capacity(shotgun) - count(chest, shotgun, side); if (room == 0) return "Ammunition storage is full.";
		List<ItemStack> inv = SuitAmmoInventory.forLoad(p, SuitAmmoInventory.preferred(original, all, s -> ammunition(s, shotgun)), shotgun ? "fenvilia:buckshot_ammo" : "fenvilia:bullet", capacity(shotgun), s -> ammunition(s, shotgun)); int taken = 0;
		// When the store starts empty, the first stack taken fixes the type that every later stack
		// must share.
		for (ItemStack s : inv) { if (!ammunition(s, shotgun) || !all.isEmpty() && !ItemStack.isSameItemSameComponents(s, all.getFirst())) continue; int amount = Math.min(room, s.getCount()); if (amount == 0) continue; all.add(s.copyWithCount(amount)); s.shrink(amount); taken += amount; room -= amount; if (room == 0) break; }
		if (taken == 0) return "Compatible ammunition of the stored type is required.";
		ItemStack after = original.copy(); MountedGunAmmo.store(after, all); if (!replace(chest, shotgun, side, original, after)) return "Module changed.";
		// The inventory is committed only after replace succeeds, so a failed swap leaves the
		// player's items as they were.
		SuitAmmoInventory.commit(p, inv); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); return "Ammunition: " + count(chest, shotgun, side) + " / " + capacity(shotgun) + ".";
	}
	/**
	 * Copies the 36 main inventory slots, inserts the rounds into the copies, clears the module,
	 * and only then writes the copies back, so a full inventory or a changed module leaves both
	 * inventory and module unchanged.
	 */
	public static String unload(ServerPlayer p, ItemStack chest, boolean shotgun, int side) {
		ItemStack before = module(chest, shotgun, side); if (before.isEmpty()) return "Fit the gauntlet first.";
		List<ItemStack> ammo = rounds(before); ArrayList<ItemStack> inv = new ArrayList<>(); for (int n = 0; n < 36; n++) inv.add(p.getInventory().getItem(n).copy());
		if (!AssemblyPlan.insert(inv, ammo)) return "Make room for the stored ammunition.";
		ItemStack after = before.copy(); MountedGunAmmo.store(after, List.of()); if (!replace(chest, shotgun, side, before, after)) return "Module changed.";
		for (int n = 0; n < 36; n++) p.getInventory().setItem(n, inv.get(n)); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); return "Ammunition returned.";
	}
	/**
	 * Reads the held state of the per-side input ability on the suit's part 1 power; a missing
	 * power or ability counts as released.
	 */
	private static boolean input(LivingEntity e, int side) { PowerInstance p = SuitModels.powerForPart(e, 1); AbilityInstance<?> a = p == null ? null : AbilityLookup.get(p, "heavy_arm_input_" + (side == 0 ? "left" : "right")); return a != null && a.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false); }
	public static boolean available(LivingEntity e) { return SuitModels.heavy(e.getItemBySlot(EquipmentSlot.CHEST)) && SuitArmorModes.available(e); }
	/**
	 * Rifle mode aims each side by its own input. In shotgun mode one button aims every installed
	 * shotgun: the right input when the right side has a shotgun, else the left. Example: with
	 * shotguns on both arms, holding right aims both and inputEdge fires with left.
	 */
	public static boolean aiming(LivingEntity e, int side) { if (!available(e)) return false; ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST); if (WeaponModes.held(e, mode(false))) return installed(chest, false, side) && input(e, side); if (WeaponModes.held(e, mode(true)) && installed(chest, true, side)) return input(e, installed(chest, true, 1) ? 1 : 0); return false; }
	public static int timer(LivingEntity e, int side) { PowerInstance p = SuitModels.powerForPart(e, 1); AbilityInstance<?> a = p == null ? null : AbilityLookup.get(p, "heavy_arm_aim_" + (side == 0 ? "left" : "right")); return a == null ? 0 : a.getAnimationTimerValue(); }
	public static boolean ready(LivingEntity e, int side) { return aiming(e, side) && timer(e, side) >= AIM_TICKS; }
	/**
	 * Keys ending in left map to side 0 and anything else to side 1; an unknown prefix is false
	 * except for the exact key available.
	 */
	public static boolean condition(LivingEntity e, String key) { int side = key.endsWith("left") ? 0 : 1; ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST); return key.startsWith("shell_") ? shell(e, side) : key.startsWith("rifle_installed_") ? installed(chest, false, side) : key.startsWith("shotgun_installed_") ? installed(chest, true, side) : key.startsWith("aiming_") ? aiming(e, side) : key.equals("available") && available(e); }
	/**
	 * tick dedupes ticks, lastShot spaces shotgun shots, next holds per-side shotgun cooldown
	 * ends, cycleAt holds when the after-shot sound plays (MAX_VALUE when none is pending), down
	 * blocks repeated presses, and alternate is the side tried first.
	 */
	private static final class Session { ItemStack chest; long tick = Long.MIN_VALUE, lastShot = Long.MIN_VALUE; long[] next = {0, 0}; FireCadence[] cadence = {new FireCadence(), new FireCadence()}; boolean[] down = new boolean[2]; long[] cycleAt = {Long.MAX_VALUE, Long.MAX_VALUE}; int alternate; }
	private static final Map<ServerPlayer, Session> STATES = new WeakHashMap<>();
	/**
	 * Sessions are removed on logout and cleared on server stop instead of waiting for the weak
	 * keys to be collected.
	 */
	public static void register(IEventBus bus) { HeavyArmInput.register(bus); NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> { if (e.getEntity() instanceof ServerPlayer p) tick(p); }); NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> STATES.remove(e.getEntity())); NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> STATES.clear()); }
	/**
	 * Offsets mirror on x for side 1 and measure height down from 22; e.g. the rifle passes x 1.6
	 * (−1.6 on the right), y 11.625 and z 4.0 to ArmWeaponPose.
	 */
	public static Vec3 origin(LivingEntity e, boolean shotgun, int side) { float x = shotgun ? 5.18f : 6.6f, z = shotgun ? 2.99f : 4.0f, y = shotgun ? 11.16f : 10.375f; return ArmWeaponPose.origin(e, side, (x - 5.0f) * (side == 0 ? 1 : -1), 22f - y, z); }
	public static boolean fire(ServerPlayer p, boolean shotgun, int side) {
		// Fires one round from the first stored stack using the plain gun's weapon stats, then
		// stores the reduced list; returns false without taking a round if not ready, empty, or
		// shootMounted reports no shot.
		if (!ready(p, side) || !WeaponModes.held(p, mode(shotgun))) return false; ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST), original = module(chest, shotgun, side); ArrayList<ItemStack> ammo = new ArrayList<>(rounds(original)); if (ammo.isEmpty()) return false;
		RegistryEntries.Weapon weapon = WeaponService.weapon(new ItemStack(AssemblyDefinitions.item(shotgun ? "fenvilia:m26_mass" : "fenvilia:fn_f2000"))).orElseThrow();
		RegistryEntries.Bullet bullet = WeaponService.bullet(ammo.getFirst()).orElseThrow(); if (!WeaponService.shootMounted(p, weapon, bullet, origin(p, shotgun, side), p.getLookAngle())) return false;
		ammo.getFirst().shrink(1); ItemStack after = original.copy(); MountedGunAmmo.store(after, ammo); if (!replace(chest, shotgun, side, original, after)) return false; p.getInventory().setChanged(); return true;
	}
	/**
	 * Compares the chest stack by reference, so a different chest object starts with fresh
	 * cooldowns and cadences.
	 */
	private static Session session(ServerPlayer p) { ItemStack c = p.getItemBySlot(EquipmentSlot.CHEST); Session s = STATES.computeIfAbsent(p, k -> new Session()); if (s.chest != c) { s = new Session(); s.chest = c; STATES.put(p, s); } return s; }
	/**
	 * Release only clears the down flag. A press fires at most one shotgun: the trigger is the
	 * button opposite the aim button, at least 10 ticks must pass since the last shot, and each
	 * side waits 20 ticks after its own shot. Sides alternate, and the after-shot sound is queued
	 * 3 ticks later. Example: left fires at tick 100; a press at 112 tries right first.
	 */
	public static void inputEdge(ServerPlayer p, int button, boolean down) { if (!down) { Session s = STATES.get(p); if (s != null) s.down[button] = false; return; } if (!available(p)) return; Session s = session(p); if (s.down[button]) return; s.down[button] = true; if (!WeaponModes.held(p, mode(true))) return; ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST); if (button != (installed(chest, true, 1) ? 0 : 1)) return; long now = p.level().getGameTime(); if (s.lastShot != Long.MIN_VALUE && now - s.lastShot < 10) return; for (int i = 0; i < 2; i++) { int side = (s.alternate + i) % 2; if (now >= s.next[side] && ready(p, side) && fire(p, true, side)) { s.next[side] = now + 20; s.cycleAt[side] = now + 3; s.lastShot = now; s.alternate = 1 - side; break; } } }
	/**
	 * Runs once per game tick per player. Due cycle sounds play before the rifle check, so they
	 * still sound in shotgun mode. Outside rifle mode, and for any side not ready, the cadence is
	 * replaced, so firing restarts from a fresh FireCadence each time aim completes.
	 */
	public static void tick(ServerPlayer p) { if (!available(p)) { STATES.remove(p); return; } Session s = session(p); long now = p.level().getGameTime(); if (s.tick == now) return; s.tick = now; for (int side = 0; side < 2; side++) if (s.cycleAt[side] <= now) { RepulsorAbility.sound(p, "m26_after_shot", 1f, 1f); s.cycleAt[side] = Long.MAX_VALUE; } if (!WeaponModes.held(p, mode(false))) { s.cadence[0] = new FireCadence(); s.cadence[1] = new FireCadence(); return; } for (int n = 0; n < 2; n++) if (!ready(p, n)) s.cadence[n] = new FireCadence(); else if (s.cadence[n].advance(now, 14)) fire(p, false, n); }
	private HeavyArmGuns() {}
}
