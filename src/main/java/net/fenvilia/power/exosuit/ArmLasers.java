/*
 * Turns held laser inputs into one packed, synced int on the wearer during a server-side tick; the
 * client code and the public queries (open, firing, aiming, sweep) read that int back. tick keeps
 * a State for each entity in a weak map. A single arm beam burns one charge for up to 80 ticks. A
 * shift-held sweep needs both arms charged and raised, then spins both beams around the wearer.
 * Each charge is one nugget inside a module's container, which is itself nested in the chest
 * item's container, so load and consume rebuild both layers through replace. sweepHits applies
 * sweep damage on firing ticks, using the sweep age that tick last published.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.BeamImpact;
import net.threetag.palladium.util.EntityUtil;

/** Arm-mounted exosuit lasers: single beams per arm and a two-arm sweep, each charge using one Palladium nugget. */
public final class ArmLasers {
	/**
	 * Indexed by side, with 0 for left and 1 for right, like every side argument in this class.
	 */
	public static final String[] IDS = {"fenvilia:arm_laser", "fenvilia:arm_laser"};
	/**
	 * Item id of the charge; a module counts as charged only when its container holds exactly one
	 * of these and nothing else.
	 */
	public static final String AMMO = "fenvilia:palladium_nugget";

	private static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> DATA =
			net.neoforged.neoforge.registries.DeferredRegister.create(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
	/**
	 * Packed flags written only by tick: bit side marks that arm as firing, bit 2 + side marks it
	 * as deployed, and bits 8 and up hold the sweep age. For example, age 5 with both beams firing
	 * and both arms deployed packs to 3 | 12 | 5 << 8 = 1295.
	 */
	public static final java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<Integer>> FLAGS = DATA.register("exosuit_arm_lasers",
			() -> net.neoforged.neoforge.attachment.AttachmentType.builder(() -> 0).sync(net.minecraft.network.codec.ByteBufCodecs.VAR_INT).build());

	/**
	 * Wearer yaw captured when a sweep starts; sweep directions, origins and hit bearings all
	 * rotate from it rather than from the live yaw, so turning mid-sweep does not steer the beams.
	 */
	public static final java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<Float>> YAW = DATA.register("exosuit_laser_sweep_yaw",
			() -> net.neoforged.neoforge.attachment.AttachmentType.builder(() -> 0F).sync(net.minecraft.network.codec.ByteBufCodecs.FLOAT).build());

	/**
	 * Server-side bookkeeping per wearer that is never synced; the client sees only FLAGS and YAW.
	 */
	static final class State {
		/**
		 * Ticks of beam left per arm; set to 80 when a charge is used and drained by one per paid
		 * tick.
		 */
		final int[] remaining = new int[2];
		/**
		 * Set once a press has tried to fire an arm, so holding the input uses at most one charge
		 * until it is released.
		 */
		final boolean[] spent = new boolean[2];
		/**
		 * deployed is a two-bit arm mask that gets shifted into FLAGS; sweep is the sweep age,
		 * which is 0 when idle.
		 */
		int deployed, sweep;
		/**
		 * Blocks a second sweep until both inputs are released.
		 */
		boolean sweepSpent;
		/**
		 * Last game time that tick ran and last game time that sweepHits applied damage; both
		 * guard against running twice in one game tick.
		 */
		long tick = Long.MIN_VALUE, damageTick = Long.MIN_VALUE;
		/**
		 * Targets already damaged in the first revolution of the current sweep (secondHit covers
		 * the second); both sets are cleared when a sweep starts.
		 */
		final java.util.Set<java.util.UUID> hit = new java.util.HashSet<>();
		final java.util.Set<java.util.UUID> secondHit = new java.util.HashSet<>();
	}

	/** Source of the sweep time used on the client side. */
	@FunctionalInterface public interface PresentationClock { double time(LivingEntity entity, float partialTick); }
	/**
	 * Replaceable so client code can supply its own sweep time; the default reads the synced age.
	 */
	public static PresentationClock PRESENTATION_CLOCK = (entity, partialTick) -> LaserSweepMotion.time(sweep(entity), partialTick);
	/**
	 * Weak keys let the state of an unloaded entity be collected; the map is also cleared when the
	 * server stops.
	 */
	private static final java.util.Map<LivingEntity, State> STATES = new java.util.WeakHashMap<>();

	public static void register(net.neoforged.bus.api.IEventBus bus) {
		DATA.register(bus); ArmWeaponSlots.register(bus);
		// Only the logical server runs tick, and tick also returns early on the client by itself.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) -> {
			if (!event.getEntity().level().isClientSide()) tick(event.getEntity());
		});
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> STATES.clear());
	}

	/**
	 * True for a laser stack bound to this arm; replace uses it to find the slot to overwrite.
	 */
	public static boolean matches(ItemStack stack, int side) {
		return !stack.isEmpty() && stack.is(AssemblyDefinitions.item(IDS[side])) && ArmWeaponSlots.at(stack, side);
	}

	/**
	 * Checks the suit model and the item only, ignoring which arm the stack is bound to.
	 */
	public static boolean supports(ItemStack chest, ItemStack stack, int side) {
		return SuitModels.mark6(chest) && stack.is(AssemblyDefinitions.item(IDS[side]));
	}

	/** The laser module installed on the given arm, or empty unless exactly one is found. */
	public static ItemStack module(ItemStack chest, int side) {
		if (!SuitModels.mark6(chest)) return ItemStack.EMPTY;
		ItemStack installed = ModuleCopies.single(chest, stack -> stack.is(AssemblyDefinitions.item(IDS[side])) && ArmWeaponSlots.at(stack, side));
		// A found stack whose count is not 1 is rejected too, so callers can treat a non-empty
		// result as a single module.
		return installed.getCount() == 1 ? installed : ItemStack.EMPTY;
	}

	public static boolean installed(ItemStack chest, int side) { return !module(chest, side).isEmpty(); }
	public static boolean installed(LivingEntity entity, int side) { return installed(entity.getItemBySlot(EquipmentSlot.CHEST), side); }

	public static int count(ItemStack chest, int side) {
		// Empty slots are dropped first, so padding in the module container does not affect the
		// count.
		List<ItemStack> items = module(chest, side).getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().filter(s -> !s.isEmpty()).toList();
		// Returns 1 only for a lone nugget of count 1; two nuggets or any other item read as 0,
		// which load then reports as invalid storage.
		return items.size() == 1 && items.getFirst().is(AssemblyDefinitions.item(AMMO)) && items.getFirst().getCount() == 1 ? 1 : 0;
	}

	public static int total(ItemStack chest) { return count(chest, 0) + count(chest, 1); }

	/**
	 * Copies the chest's container list, puts module into the first slot holding this arm's laser
	 * and writes the list back; if no slot matches, the chest is left unchanged.
	 */
	private static void replace(ItemStack chest, int side, ItemStack module) {
		var contents = new ArrayList<>(chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList());
		for (int i = 0; i < contents.size(); i++) {
			if (matches(contents.get(i), side)) {
				contents.set(i, module);
				chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
				return;
			}
		}
	}

	public static String load(ServerPlayer player, ItemStack chest, int side) {
		// The checks run in order, so an already-charged laser answers before the storage and
		// inventory checks, and creative players skip the nugget requirement.
		if (!installed(chest, side)) return "Fit the laser first.";
		if (count(chest, side) == 1) return "Laser charged.";
		// Anything left in the module that is not a single valid nugget blocks loading instead of
		// being overwritten.
		if (module(chest, side).getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().anyMatch(s -> !s.isEmpty())) return "Laser charge storage is invalid.";
		int slot = -1;
		// Only the 36 main inventory slots are searched, and the first nugget found is used.
		for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).is(AssemblyDefinitions.item(AMMO))) { slot = i; break; }
		if (slot < 0 && !player.isCreative()) return "Palladium Nugget required.";
		ItemStack module = module(chest, side).copy();
		// Creative players get a fresh nugget, and their inventory is never shrunk even when a
		// nugget was found.
		ItemStack ammo = player.isCreative() ? new ItemStack(AssemblyDefinitions.item(AMMO)) : player.getInventory().getItem(slot).copyWithCount(1);
		module.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(java.util.List.of(ammo)));
		replace(chest, side, module);
		// The nugget is taken only after the module has been written back into the chest.
		if (!player.isCreative()) player.getInventory().getItem(slot).shrink(1);
		sync(player);
		return "Laser charged.";
	}

	private static void consume(LivingEntity entity, int side) {
		ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
		ItemStack module = module(chest, side).copy();
		// Empties the container rather than removing the module, so the arm stays installed but
		// reads count 0.
		module.set(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
		replace(chest, side, module);
		if (entity instanceof ServerPlayer player) sync(player);
	}

	private static void sync(ServerPlayer player) {
		// Marks the inventory dirty and pushes menu changes so the client sees the updated chest
		// container.
		player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
	}

	public static boolean available(LivingEntity entity) {
		// Every condition must hold. A power, fitting, dressing, icing, freezing, stasis or action
		// block stops all laser use, and tick then also ends a running sweep.
		return entity.isAlive() && !entity.isSpectator() && SuitModels.mark6(entity.getItemBySlot(EquipmentSlot.CHEST))
				&& SuitEnergy.powered(entity) && !SuitWear.fitting(entity) && !DressingMotion.active(entity)
				&& !SuitEnergy.disabled(entity) && !SuitIcing.blocked(entity)
				&& !entity.hasEffect(SerumEffects.FROZEN) && !StasisControl.itemsBlocked(entity)
				&& !PreventActionsAbility.blocked(entity);
	}

	private static boolean input(LivingEntity entity, String key) {
		// Abilities are looked up on the power for suit part 1; a missing power or ability reads
		// as not pressed.
		net.threetag.palladium.power.PowerInstance power = SuitModels.powerForPart(entity, 1);
		var ability = power == null ? null : AbilityLookup.get(power, key);
		return ability != null && ability.isEnabled();
	}

	public static boolean open(LivingEntity entity, int side) {
		// An arm counts as open while armor mode is active or while its deployed bit (4 << side)
		// is set in FLAGS.
		return installed(entity, side) && available(entity)
				&& (SuitArmorModes.active(entity) || (entity.getData(FLAGS.get()) & (4 << side)) != 0);
	}

	public static boolean firing(LivingEntity entity, int side) {
		// The firing bit comes from tick; the other checks make a stale bit read false as soon as
		// the suit stops qualifying.
		return (entity.getData(FLAGS.get()) & (1 << side)) != 0 && available(entity)
				&& installed(entity, side) && WeaponModes.held(entity, "laser");
	}

	public static double sweepTime(LivingEntity entity, float partialTick) {
		// The server always uses the synced age directly, so damage timing never depends on
		// PRESENTATION_CLOCK.
		return entity.level().isClientSide() ? PRESENTATION_CLOCK.time(entity, partialTick) : LaserSweepMotion.time(sweep(entity), partialTick);
	}

	/** Sweep age, stored above the low flag byte. */
	public static int sweep(LivingEntity entity) { return entity.getData(FLAGS.get()) >>> 8; }

	public static boolean aiming(LivingEntity entity, int side) {
		// During a sweep, both installed arms count as aiming regardless of input; otherwise that
		// side's input must be held without sneaking.
		return available(entity) && installed(entity, side) && (sweep(entity) > 0
				|| (WeaponModes.selected(entity, "laser") && input(entity, "weapons") && !entity.isShiftKeyDown()
				&& input(entity, "laser_input_" + (side == 0 ? "left" : "right"))));
	}

	private static boolean raised(LivingEntity entity, int side) {
		net.threetag.palladium.power.PowerInstance power = SuitModels.powerForPart(entity, 1);
		var ability = power == null ? null : AbilityLookup.get(power, "laser_open_" + (side == 0 ? "left" : "right"));
		// A value of 9 or more on the open animation timer marks the arm as fully open, and a
		// charge is only spent once this is reached.
		return ability != null && ability.getAnimationTimerValue() >= 9;
	}

	private static boolean armRaised(LivingEntity entity, int side) {
		var power = SuitModels.powerForPart(entity, 1);
		var ability = power == null ? null : AbilityLookup.get(power, "laser_aim_" + (side == 0 ? "left" : "right"));
		// The aim ability must be enabled and its animation timer at least 4 before a single beam
		// is considered.
		return ability != null && ability.isEnabled() && ability.getAnimationTimerValue() >= 4;
	}

	public static void tick(LivingEntity entity) {
		if (entity.level().isClientSide()) return;
		if (!SuitModels.mark6(entity.getItemBySlot(EquipmentSlot.CHEST))) {
			// Leaving the suit discards the state and zeroes the flags, which ends any beam or
			// sweep.
			STATES.remove(entity); if (entity.getData(FLAGS.get()) != 0) entity.setData(FLAGS.get(), 0); return;
		}
		State state = STATES.computeIfAbsent(entity, __ -> new State());
		long time = entity.level().getGameTime();
		// Skips a second call in the same game tick, since the per-tick counters would otherwise
		// advance twice.
		if (state.tick == time) return;
		state.tick = time;
		boolean ready = available(entity), selected = ready && WeaponModes.selected(entity, "laser") && input(entity, "weapons");
		boolean[] held = {selected && input(entity, "laser_input_left"), selected && input(entity, "laser_input_right")};
		int packed = 0;
		// Dropping the weapon selection or becoming unavailable retracts both arms and cancels
		// beams and sweeps.
		if (!selected) state.deployed = state.remaining[0] = state.remaining[1] = state.sweep = 0;
		for (int i = 0; i < 2; i++) {
			if (held[i] && installed(entity, i)) state.deployed |= 1 << i;
			// Releasing an input rearms that side for the next press and stops its beam.
			if (!held[i]) { state.spent[i] = false; state.remaining[i] = 0; }
			if (!installed(entity, i)) state.deployed &= ~(1 << i);
		}
		if (!held[0] && !held[1]) state.sweepSpent = false;

		// Sneaking while pressing either input starts a sweep only when no sweep is running and
		// the previous one has been released.
		if (selected && entity.isShiftKeyDown() && (held[0] || held[1]) && !state.sweepSpent && state.sweep == 0) {
			state.deployed = 3; // deploy both arms at once; the sweep waits until both are raised.
			if (raised(entity, 0) && raised(entity, 1)) {
				// Marked spent as soon as both arms are raised, so a failed charge check is not
				// retried every tick while the input is held.
				state.sweepSpent = state.spent[0] = state.spent[1] = true;
				// This check consumes nothing; the charges and the first 50000 energy are taken on
				// the first firing tick.
				if (count(entity.getItemBySlot(EquipmentSlot.CHEST), 0) == 1 && count(entity.getItemBySlot(EquipmentSlot.CHEST), 1) == 1
						&& SuitEnergy.pay(entity, 0)) {
					state.remaining[0] = state.remaining[1] = 0; state.sweep = 1; state.hit.clear(); state.secondHit.clear();
					entity.setData(YAW.get(), entity.getYRot());
				}
			}
		}
		if (state.sweep > 0) {
			if (ready && selected && installed(entity, 0) && installed(entity, 1)) {
				if (LaserSweepMotion.firingTick(state.sweep)) {
					if (state.sweep == LaserSweepMotion.FIRST_FIRE_TICK) {
						ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
						// Both charges and at least 50000 energy are rechecked before either
						// charge is consumed, so a sweep never takes just one charge.
						boolean loaded = count(chest, 0) == 1 && count(chest, 1) == 1
								&& SuitEnergy.storage(entity).energy() >= 50000;
						if (loaded) { consume(entity, 0); consume(entity, 1); } else state.sweep = 0;
					}
					// Every firing tick costs 50000, and a failed payment ends the sweep early.
					if (state.sweep > 0 && SuitEnergy.pay(entity, 50000)) packed |= 3; else state.sweep = 0;
				}
				// The published age is the one this tick used, and only then does it advance; once
				// past LaserSweepMotion.TICKS it returns to 0.
				if (state.sweep > 0) { packed |= state.sweep << 8; if (++state.sweep > LaserSweepMotion.TICKS) state.sweep = 0; }
			} else state.sweep = 0;
		} else {
			// A single beam needs its side held without sneaking and the aim animation raised;
			// each arm is handled independently.
			for (int i = 0; i < 2; i++) if (selected && held[i] && !entity.isShiftKeyDown() && installed(entity, i) && armRaised(entity, i)) {
				if (!state.spent[i] && raised(entity, i)) {
					state.spent[i] = true;
					// Energy for at least one tick is checked before the charge is consumed.
					if (count(entity.getItemBySlot(EquipmentSlot.CHEST), i) == 1
							&& SuitEnergy.storage(entity).energy() >= 25000) { consume(entity, i); state.remaining[i] = 80; }
				}
				// One charge buys 80 ticks, so at 25000 per tick a full beam costs 2,000,000
				// energy; a failed payment cuts the remaining ticks to 0.
				if (state.remaining[i] > 0) { if (SuitEnergy.pay(entity, 25000)) { packed |= 1 << i; state.remaining[i]--; } else state.remaining[i] = 0; }
			}
		}
		packed |= state.deployed << 2;
		// Writing only on change avoids resyncing an unchanged value every tick.
		if (entity.getData(FLAGS.get()) != packed) entity.setData(FLAGS.get(), packed);
	}

	public static Vec3 direction(LivingEntity entity, int side) { return direction(entity, side, 0); }
	/**
	 * During a sweep, the arm's local direction is rotated by the stored yaw plus the spin at this
	 * time; otherwise the beam follows the look angle.
	 */
	private static Vec3 direction(LivingEntity entity, int side, float partialTick) {
		int age = sweep(entity);
		if (age > 0) {
			double time = sweepTime(entity, partialTick);
			return LaserSweepMotion.rotate(LaserSweepMotion.localDirection(side, time),
					entity.getData(YAW.get()).floatValue() + LaserSweepMotion.spin(time));
		}
		return entity.getLookAngle();
	}

	public static Vec3 origin(LivingEntity entity, int side) { return origin(entity, side, 0); }

	private static Vec3 origin(LivingEntity entity, int side, float partialTick) {
		int age = sweep(entity);
		if (age > 0) {
			double time = sweepTime(entity, partialTick);
			// Sweep origins are offsets from the feet, rotated the same way as direction, so both
			// arms orbit the wearer together.
			return entity.position().add(LaserSweepMotion.rotate(LaserSweepMotion.localOrigin(side, time),
					entity.getData(YAW.get()).floatValue() + LaserSweepMotion.spin(time)));
		}
		// Emitter point on the arm model.
		return ArmWeaponPose.origin(entity, side, side == 0 ? 3.5F : -3.5F, 10.115F, -0.05F);
	}

	public static HitResult trace(LivingEntity entity, int side) { return trace(entity, side, 0); }
	public static HitResult trace(LivingEntity entity, int side, float partialTick) {
		Vec3 start = origin(entity, side, partialTick);
		// Beam reach is fixed at 75 blocks; the ray stops at block colliders, ignores fluids and
		// never hits the wearer.
		return EntityUtil.rayTraceWithEntities(entity, start, start.add(direction(entity, side, partialTick).scale(75.0)), 75.0,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate -> candidate != entity);
	}

	/** Applies server-side damage to entities crossed by either sweep beam during the current firing tick, once per turn. */
	public static void sweepHits(LivingEntity entity, AbilityInstance<?> ability, BeamImpact impact) {
		if (!(entity.level() instanceof ServerLevel level)) return;
		State state = STATES.get(entity);
		int age = sweep(entity);
		long now = level.getGameTime();
		// Runs at most once per game tick and only on firing ticks, even if several callers invoke
		// it.
		if (state == null || state.damageTick == now || !LaserSweepMotion.firingTick(age)) return;
		state.damageTick = now;
		double t = LaserSweepMotion.time(age, 0);
		// Covers the arc from the spin at the current time (or at LASER_START on the first firing
		// tick) to the spin at t + 0.05, in cumulative degrees that can pass 360.
		double start = LaserSweepMotion.spin(age == LaserSweepMotion.FIRST_FIRE_TICK ? LaserSweepMotion.LASER_START : t), end = LaserSweepMotion.spin(t + 0.05);
		// The beams sweep horizontally at 1.5 blocks above the feet.
		double y = entity.getY() + 1.5;
		// The arc is split into the first and second revolution so that a target can be hit once
		// per turn, with each turn tracked in its own set.
		for (int rev = 0; rev < 2; rev++) {
			// For example, start 350 and end 370 gives 350 to 360 for rev 0 and 360 to 370 for rev
			// 1.
			double segmentStart = Math.max(start, rev * 360), segmentEnd = Math.min(end, (rev + 1) * 360);
			if (segmentEnd <= segmentStart) continue;
			java.util.Set<java.util.UUID> hit = rev == 0 ? state.hit : state.secondHit;
			for (Entity target : level.getEntities(entity, entity.getBoundingBox().inflate(75.0), candidate -> candidate.isPickable() && !candidate.isSpectator())) {
				// Targets whose box, padded by 0.3, does not span the beam height are skipped.
				if (hit.contains(target.getUUID()) || target.getBoundingBox().minY - .3 > y || target.getBoundingBox().maxY + .3 < y) continue;
				Vec3 center = target.getBoundingBox().getCenter();
				double dx = center.x - entity.getX(), dz = center.z - entity.getZ();
				double horizontal = Math.hypot(dx, dz);
				if (horizontal > 75.0) continue;
				// The bearing uses the game's yaw convention, where 0 faces +Z and 90 faces -X, so
				// it compares directly with the stored yaw.
				double bearing = Math.toDegrees(Math.atan2(-dx, dz));
				// Half the target's angular width, with width and distance floored at 0.1 so that
				// close or thin targets still get a small tolerance.
				double half = Math.toDegrees(Math.atan2(Math.max(target.getBbWidth() / 2F, .1), Math.max(.1, horizontal)));
				for (int side = 0; side < 2; side++) {
					// The left beam points 90 degrees left of the stored yaw and the right beam 90
					// degrees right, both advanced by the segment's start angle.
					double relative = bearing - (entity.getData(YAW.get()) + (side == 0 ? 90 : -90) + segmentStart);
					// Wraps into the range 0 to 360; for example, -30 becomes 330.
					relative = ((relative % 360) + 360) % 360;
					// A target is kept if it lies inside the swept arc widened by half at both
					// ends. With a 20 degree arc and half equal to 2, a relative angle of 330 is
					// skipped but 359 and 21 are kept.
					if (relative > segmentEnd - segmentStart + half && relative < 360 - half) continue;
					// Trace from this arm's emitter to the target at sweep height.
					Vec3 origin = origin(entity, side), point = new Vec3(center.x, Math.clamp(y, target.getBoundingBox().minY + .01, target.getBoundingBox().maxY - .01), center.z);
					// The aim point is clamped inside the target's box, and damage needs this
					// target to be the first thing the trace reaches, so blocks or other entities
					// in the way prevent the hit.
					HitResult result = EntityUtil.rayTraceWithEntities(entity, origin, point, 75.0, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate -> candidate != entity);
					if (result instanceof EntityHitResult entityHit && entityHit.getEntity() == target) {
						// Recorded before damage is applied, so the target is not hit again in
						// this revolution.
						hit.add(target.getUUID());
						String beam = "fenvilia:exosuit/arm_laser_" + (side == 0 ? "left" : "right");
						LaserSweepDamage.apply(entity, () -> impact.apply(entity, ability, result, Identifier.parse(beam)));
					}
					// Only the first arm whose arc covers the target is traced; the other arm is
					// not tried for that target in this segment.
					break;
				}
			}
		}
	}

	private ArmLasers() {}
}
