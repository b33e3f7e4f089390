/*
 * Handles the wrist missile launcher and its bunker-buster variant. The boolean bunker selects the
 * variant on most methods, and the overloads without it mean the standard launcher. Heavy chests
 * take the shoulder-missile modules instead, and origin and launch hand heavy chests to
 * HeavyShoulderMissiles. A launcher is a module stack in the chest's container: its own container
 * holds the ammo stack, and its READY component holds the game tick at which it may fire again.
 * load and launch both build an edited copy of the launcher and write it back into the chest
 * through replace, while the aim, arm and open checks read ability states to gate firing.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.SuitMissile;

public final class WristMissiles {

	public static final String MODULE = "fenvilia:missile_launcher_ii";
	public static final String BUNKER = "fenvilia:bunker_buster_launcher";

	private WristMissiles() {
	}

	public static String module(boolean bunker) {
		return bunker ? BUNKER : MODULE;
	}

	public static int capacity(boolean bunker) {
		return bunker ? 3 : 4;
	}

	/**
	 * Heavy chests use their own sizes, 6 standard or 1 bunker, against 4 and 3 otherwise.
	 */
	public static int capacity(ItemStack chest, boolean bunker) {
		return SuitModels.heavy(chest) ? bunker ? 1 : 6 : capacity(bunker);
	}

	public static String ammoId(boolean bunker) {
		return bunker ? "fenvilia:bunker_buster_missile" : "fenvilia:missile";
	}

	public static String prefix(boolean bunker) {
		return bunker ? "bunker_missile_" : "wrist_missile_";
	}

	public static boolean matches(ItemStack stack) {
		return matches(stack, false);
	}

	/**
	 * Accepts the standard and the heavy module of the chosen variant alike, whatever chest they
	 * sit in; replace relies on this to find the launcher's slot.
	 */
	public static boolean matches(ItemStack stack, boolean bunker) {
		return !stack.isEmpty() && (stack.is(AssemblyDefinitions.item(module(bunker)))
			|| stack.is(AssemblyDefinitions.item(HeavyShoulderMissiles.module(bunker))));
	}

	public static boolean supports(ItemStack chest, ItemStack module) {
		return supports(chest, module, false);
	}

	/**
	 * Picks the heavy or the standard module by chest type. Mark5 chests and invalid rig parts
	 * support neither.
	 */
	public static boolean supports(ItemStack chest, ItemStack module, boolean bunker) {
		return SuitModels.validRigPart(chest, 1) && !SuitModels.mark5(chest) && !module.isEmpty() && module.is(
			AssemblyDefinitions.item(SuitModels.heavy(chest) ? HeavyShoulderMissiles.module(bunker) : module(bunker)));
	}

	public static ItemStack launcher(ItemStack chest) {
		return launcher(chest, false);
	}

	/**
	 * Returns the single fitted launcher. It returns EMPTY when the chest is unfit or when the
	 * found stack's count is not exactly 1; installed and count are both built on this.
	 */
	public static ItemStack launcher(ItemStack chest, boolean bunker) {
		if (!SuitModels.validRigPart(chest, 1) || SuitModels.mark5(chest))
			return ItemStack.EMPTY;
		var found = ModuleCopies.single(chest, stack -> stack.is(AssemblyDefinitions.item(
			SuitModels.heavy(chest) ? HeavyShoulderMissiles.module(bunker) : module(bunker))));
		return found.getCount() == 1 ? found : ItemStack.EMPTY;
	}

	public static boolean installed(ItemStack chest) {
		return installed(chest, false);
	}

	public static boolean installed(ItemStack chest, boolean bunker) {
		return !launcher(chest, bunker).isEmpty();
	}

	/**
	 * Accepts only one non-empty stack of the right missile whose count fits the launcher's limit.
	 * Anything else yields EMPTY, whose count of 0 makes count report an empty magazine. Here
	 * heavy is judged from the launcher item, not the chest, and a heavy bunker launcher takes
	 * cluster missiles.
	 */
	private static ItemStack ammo(ItemStack launcher, boolean bunker) {
		var contents = launcher.getOrDefault(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.EMPTY)
			.allItemsCopyStream().filter(stack -> !stack.isEmpty()).toList();
		if (contents.size() != 1)
			return ItemStack.EMPTY;
		var stack = contents.getFirst();
		boolean heavy = launcher.is(AssemblyDefinitions.item(HeavyShoulderMissiles.module(bunker)));
		return stack.is(AssemblyDefinitions.item(heavy && bunker ? "fenvilia:cluster_bunker_buster_missile"
			: ammoId(bunker))) && stack.getCount() <= (heavy ? bunker ? 1 : 6 : capacity(bunker)) ? stack
			: ItemStack.EMPTY;
	}

	public static int count(ItemStack chest) {
		return count(chest, false);
	}

	public static int count(ItemStack chest, boolean bunker) {
		return ammo(launcher(chest, bunker), bunker).getCount();
	}

	public static boolean chambered(LivingEntity entity) {
		return chambered(entity, false);
	}

	/**
	 * A launcher without READY reads 0 and so is ready at once.
	 */
	public static boolean chambered(LivingEntity entity, boolean bunker) {
		var chest = entity.getItemBySlot(EquipmentSlot.CHEST);
		return installed(chest, bunker) && count(chest, bunker) > 0
			&& entity.level().getGameTime() >= launcher(chest, bunker)
			.getOrDefault(MissileSystems.READY.get(), 0L);
	}

	public static boolean aiming(LivingEntity entity) {
		return aiming(entity, false);
	}

	/**
	 * Always false for heavy chests, and for the bunker variant when a shoulder bunker is worn.
	 * Otherwise it needs the open ability enabled and a request.
	 */
	public static boolean aiming(LivingEntity entity, boolean bunker) {
		if (SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
			|| bunker && ShoulderBunker.worn(entity))
			return false;
		var power = SuitModels.powerForPart(entity, 1);
		var open = power == null ? null : net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "open");
		return open != null && open.isEnabled() && requesting(entity, bunker);
	}

	public static boolean armHold(LivingEntity entity) {
		return armHold(entity, false);
	}

	/**
	 * A request means the aim ability is enabled and the matching weapon mode is held on the
	 * selector.
	 */
	private static boolean requesting(LivingEntity entity, boolean bunker) {
		var power = SuitModels.powerForPart(entity, 1);
		var aim = power == null ? null : net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "aim");
		return aim != null && aim.isEnabled() && WeaponModes.held(entity, bunker ? WeaponModes.BUNKER : WeaponModes.MISSILE);
	}

	/**
	 * Armor modes hide the arm unless the player is requesting. Otherwise the arm holds while
	 * requesting, or while both the arm and open animation timers remain above 0.
	 */
	public static boolean armHold(LivingEntity entity, boolean bunker) {
		if (SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
			|| bunker && ShoulderBunker.worn(entity))
			return false;
		if (SuitArmorModes.active(entity) && !requesting(entity, bunker))
			return false;
		var power = SuitModels.powerForPart(entity, 1);
		if (power == null)
			return false;
		net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "aim");
		var open = net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "open");
		var arm = net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "arm");
		return requesting(entity, bunker)
			|| arm != null && arm.getAnimationTimerValue() > 0 && open != null && open.getAnimationTimerValue() > 0;
	}

	public static boolean openRequested(LivingEntity entity) {
		return openRequested(entity, false);
	}

	/**
	 * Armor modes and an igniting heavy bunker open the launcher outright. Heavy chests and a worn
	 * shoulder bunker open only on request. The wrist launcher waits until aim and arm are both
	 * enabled and the arm timer reaches 6.
	 */
	public static boolean openRequested(LivingEntity entity, boolean bunker) {
		var power = SuitModels.powerForPart(entity, 1);
		if (power == null || !available(entity, bunker))
			return false;
		if (SuitArmorModes.active(entity) || bunker && SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
			&& HeavyShoulderMissiles.igniting(entity))
			return true;
		if (SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST))
			|| bunker && ShoulderBunker.worn(entity))
			return requesting(entity, bunker);
		var aim = net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "aim");
		var arm = net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "arm");
		return aim != null && aim.isEnabled() && arm != null && arm.isEnabled() && arm.getAnimationTimerValue() >= 6;
	}

	public static boolean available(LivingEntity entity) {
		return available(entity, false);
	}

	/**
	 * Every listed blocker must be clear and the launcher fitted; launch and openRequested both
	 * call this.
	 */
	public static boolean available(LivingEntity entity, boolean bunker) {
		return SuitEnergy.powered(entity) && !SuitWear.fitting(entity) && !SuitIcing.blocked(entity)
			&& !SuitEnergy.disabled(entity) && !entity.hasEffect(net.fenvilia.power.SerumEffects.FROZEN)
			&& !net.fenvilia.power.StasisControl.itemsBlocked(entity)
			&& !net.fenvilia.power.ability.utility.PreventActionsAbility.blocked(entity)
			&& installed(entity.getItemBySlot(EquipmentSlot.CHEST), bunker);
	}

	/**
	 * Works on a copied list and overwrites only the first slot that matches. With no match, the
	 * chest is left untouched.
	 */
	private static void replace(ItemStack chest, ItemStack launcher, boolean bunker) {
		var stored = new java.util.ArrayList<>(chest.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
		for (int i = 0; i < stored.size(); i++)
			if (matches(stored.get(i), bunker)) {
				stored.set(i, launcher);
				chest.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.fromItems(stored));
				return;
			}
	}

	public static String load(ServerPlayer player, ItemStack chest) {
		return load(player, chest, false);
	}

	/**
	 * Returns a player-facing status message on every path; only the final path changes the chest
	 * or the inventory.
	 */
	public static String load(ServerPlayer player, ItemStack chest, boolean bunker) {
		if (!installed(chest, bunker))
			return bunker ? "Fit a Bunker-Buster Launcher first." : "Fit a Missile Launcher II first.";
		int stored = count(chest, bunker);
		int max = capacity(chest, bunker);
		String id = SuitModels.heavy(chest) && bunker ? "fenvilia:cluster_bunker_buster_missile" : ammoId(bunker);
		if (stored >= max)
			return "Missile magazine is full.";
		// The loop shrinks these provisional stacks in place, and they go to commit only after the
		// launcher is written. The missiles-required return skips commit entirely.
		var provisional = net.fenvilia.power.exosuit.SuitAmmoInventory.forLoad(player,
			ammo(launcher(chest, bunker), bunker), id, max,
			stack -> stack.is(AssemblyDefinitions.item(id)));
		var updated = launcher(chest, bunker).copy();
		var next = ammo(updated, bunker).copy();
		int moved = 0;
		// Tops up to max and skips stacks that cannot merge with what is already loaded. Example:
		// with max 4, stored 1 and sources of 2 and 5, it moves 2 then 1, so moved is 3 and any
		// later source breaks at 0, giving 4/4.
		for (var source : provisional) {
			if (!source.is(AssemblyDefinitions.item(id)) || !next.isEmpty() && !ItemStack.isSameItemSameComponents(next, source))
				continue;
			int amount = Math.min(max - stored - moved, source.getCount());
			if (amount <= 0)
				break;
			if (next.isEmpty())
				next = source.copyWithCount(amount);
			else
				next.grow(amount);
			source.shrink(amount);
			moved += amount;
		}
		if (moved == 0)
			return "Missiles are required.";
		updated.set(DataComponents.CONTAINER,
			net.minecraft.world.item.component.ItemContainerContents.fromItems(java.util.List.of(next)));
		replace(chest, updated, bunker);
		net.fenvilia.power.exosuit.SuitAmmoInventory.commit(player, provisional);
		player.getInventory().setChanged();
		return "Missiles loaded: " + (stored + moved) + "/" + max + ".";
	}

	public static Vec3 origin(LivingEntity shooter) {
		return origin(shooter, false);
	}

	/**
	 * Heavy chests and a worn shoulder bunker have their own launch points. Every other launch
	 * starts just below eye height.
	 */
	public static Vec3 origin(LivingEntity shooter, boolean bunker) {
		if (SuitModels.heavy(shooter.getItemBySlot(EquipmentSlot.CHEST)))
			return HeavyShoulderMissiles.origin(shooter, bunker);
		if (bunker && ShoulderBunker.worn(shooter))
			return ShoulderBunker.origin(shooter);
		var direction = shooter.getLookAngle();
		// Horizontal left vector from the look direction; up is perpendicular to both.
		var left = new Vec3(direction.z, 0.0, -direction.x).normalize();
		var up = direction.cross(left);
		// Bunker missiles exit to the left at shoulder height, standard ones to the right and
		// slightly higher.
		var origin = shooter.getEyePosition().add(0.0, -0.245, 0.0)
			.add(left.scale(bunker ? 0.56 : -0.375)).add(up.scale(bunker ? 0.0 : 0.2));
		// Probes 0.62 blocks ahead against block colliders. On a hit the point is pulled back 0.01
		// along the look, so the missile starts outside the block.
		var end = origin.add(direction.scale(0.62));
		var hit = shooter.level().clip(new ClipContext(origin, end,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
		return hit.getType() == HitResult.Type.MISS ? end
			: hit.getLocation().subtract(direction.scale(0.01));
	}

	public static SuitMissile launch(LivingEntity shooter) {
		return launch(shooter, false);
	}

	/**
	 * Fires only on the server, and only with the launcher available and chambered, the mode held,
	 * and the open timer at least openTicks. Any failed check returns null with nothing spent.
	 */
	public static SuitMissile launch(LivingEntity shooter, boolean bunker) {
		if (SuitModels.heavy(shooter.getItemBySlot(EquipmentSlot.CHEST)))
			return HeavyShoulderMissiles.launch(shooter, bunker);
		if (!(shooter.level() instanceof ServerLevel level) || !available(shooter, bunker)
			|| !chambered(shooter, bunker) || !WeaponModes.held(shooter, bunker ? WeaponModes.BUNKER : WeaponModes.MISSILE))
			return null;
		var power = SuitModels.powerForPart(shooter, 1);
		var open = power == null ? null : net.fenvilia.power.AbilityLookup.get(power, prefix(bunker) + "open");
		if (open == null || !open.isEnabled() || open.getAnimationTimerValue() < openTicks(shooter, bunker))
			return null;
		var chest = shooter.getItemBySlot(EquipmentSlot.CHEST);
		var original = launcher(chest, bunker);
		var updated = original.copy();
		var ammo = ammo(updated, bunker).copy();
		ammo.shrink(1);
		updated.set(DataComponents.CONTAINER,
			net.minecraft.world.item.component.ItemContainerContents.fromItems(java.util.List.of(ammo)));
		// Standard launchers wait 200 ticks and bunker ones 10. Fired at tick 1000, a standard
		// launcher is chambered again from tick 1200.
		updated.set(MissileSystems.READY.get(), level.getGameTime() + (bunker ? 10 : 200));
		var look = shooter.getLookAngle();
		var origin = origin(shooter, bunker);
		var missile = new SuitMissile(FenviliaEntities.SUIT_MISSILE.get(), level);
		missile.configure(shooter, origin, look.scale(3.0),
			bunker ? MissileBlasts.BUNKER : MissileBlasts.MARK2);
		if (bunker)
			missile.setBunker(true);
		else
			missile.setSticky(true);
		// A refused spawn returns before replace, so no missile is used.
		if (!level.addFreshEntity(missile))
			return null;
		// The launcher changed while the missile was being spawned; cancel the shot.
		if (!ItemStack.matches(original, launcher(chest, bunker))) {
			missile.discard();
			return null;
		}
		// Only here is the chest written. Players also get an inventory sync so clients see the
		// lower count.
		replace(chest, updated, bunker);
		if (shooter instanceof ServerPlayer owner) {
			owner.getInventory().setChanged();
			owner.inventoryMenu.broadcastChanges();
		}
		RepulsorAbility.sound(shooter, "ignition", 1.0F, 1.0F);
		RepulsorAbility.sound(shooter, "exosuit_missile_launch", 1.5F, 1.3F);
		return missile;
	}

	/**
	 * Open-animation ticks needed before launch: 60 for bunker or 20 for standard on heavy chests,
	 * ShoulderBunker.OPEN_TICKS for a worn shoulder bunker, and 10 otherwise.
	 */
	public static int openTicks(LivingEntity shooter, boolean bunker) {
		return SuitModels.heavy(shooter.getItemBySlot(EquipmentSlot.CHEST)) ? bunker ? 60 : 20
			: bunker && ShoulderBunker.worn(shooter) ? ShoulderBunker.OPEN_TICKS : 10;
	}
}
