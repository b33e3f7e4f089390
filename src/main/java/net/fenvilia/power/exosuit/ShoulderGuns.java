/*
 * Runs a shoulder-gun module that sits as a single one-count item inside the chest rig's
 * container. The module's own container keeps the magazine in slot 0 and the reserve in slot 1.
 * Each change copies the module, edits the copy, and swaps it back through replace, which succeeds
 * only if the rig still holds an identical module. Loading pulls bullets from the player's
 * inventory. RELOAD_AT moves from 0 (idle) to -1 (requested, via pending), then to a tick
 * deadline, then back to 0 (both in settle). fire spends one magazine round per shot and spawns a
 * projectile tagged with its owner's UUID, which the impact listener checks before a player is
 * hit.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.ai.AISensors;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.weapon.BulletHitAction;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.entity.PalladiumEntityTypes;
import net.threetag.palladium.logic.action.Action;

/** Live-fire shoulder guns stored as a persistent module inside the chest rig. */
public final class ShoulderGuns {
	public static final String MODULE = "fenvilia:shoulder_guns_i";
	public static final String AMMO = "fenvilia:bullet";
	/**
	 * The magazine holds 8 rounds, the reserve 64 and a full load 72, and a reload takes 40 ticks.
	 */
	public static final int CAPACITY = 8, RESERVE_CAPACITY = 64, RELOAD_TICKS = 40;
	public static final float DAMAGE = 12.0F;
	/**
	 * Persistent-data key on each fired projectile that holds the shooter's UUID as a string,
	 * which the impact listener reads.
	 */
	private static final String SHOT_OWNER = "fenvilia:shoulder_shot_owner";
	private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
	/**
	 * Reload state stored on the module: 0 means idle, -1 means a reload was requested, and a
	 * positive value is the game time at which the magazine refills.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> RELOAD_AT = TYPES.registerComponentType("shoulder_reload_at", type -> type.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> NEXT_SHOT = TYPES.registerComponentType("shoulder_next_shot", type -> type.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));
	/**
	 * Which barrel fires next; it falls back to true when absent, so the first shot comes from the
	 * left.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> NEXT_LEFT = TYPES.registerComponentType("shoulder_next_left", type -> type.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> ID = TYPES.registerComponentType("shoulder_module_id", type -> type.persistent(UUIDUtil.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(UUIDUtil.CODEC)));

	public static void register(IEventBus bus) {
		TYPES.register(bus);
		// HIGHEST priority lets this veto run ahead of other impact handlers. It acts only on
		// server-side CustomProjectile hits on a Player that carry a SHOT_OWNER tag. The shot is
		// cancelled, discarded and stripped of its hit actions if the owner cannot be found in the
		// level (an unparsable UUID counts as not found) or is a player who may not harm the
		// victim. Projectiles without the tag pass through untouched.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ProjectileImpactEvent.class, event -> {
			if (!(event.getProjectile() instanceof CustomProjectile shot) || !(shot.level() instanceof ServerLevel level) || !(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.getEntity() instanceof Player victim)) return;
			String uuid = shot.getPersistentData().getStringOr(SHOT_OWNER, "");
			if (uuid.isEmpty()) return;
			Entity owner; try { owner = level.getEntity(UUID.fromString(uuid)); } catch (IllegalArgumentException ex) { owner = null; }
			if (owner == null || owner instanceof Player player && (!level.isPvpAllowed() || !player.canHarmPlayer(victim) || !victim.canHarmPlayer(player))) {
				shot.entityHitAction = List.of(); shot.discard(); event.setCanceled(true);
			}
		});
	}

	public static int capacity() { return CAPACITY; }
	public static int reserveCapacity() { return RESERVE_CAPACITY; }
	public static boolean matches(ItemStack stack) { return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Identifier.parse(MODULE)); }
	/** Shoulder Guns require a valid chest rig that is neither Mark 5 nor Heavy. */
	public static boolean supports(ItemStack chest, ItemStack module) { return SuitModels.validRigPart(chest, 1) && !SuitModels.mark5(chest) && !SuitModels.heavy(chest) && matches(module) && module.getCount() == 1; }
	/** Returns the one canonical module singleton, rejecting duplicates or malformed stacks. */
	public static ItemStack module(ItemStack chest) {
		// Mark 5 and Heavy rigs never expose a module, even if one is stored in them.
		if (!SuitModels.validRigPart(chest, 1) || SuitModels.mark5(chest) || SuitModels.heavy(chest)) return ItemStack.EMPTY;
		ItemStack found = ItemStack.EMPTY;
		// Returns the first matching stack only if it is the sole match and its count is 1. Any
		// second match, or a first match whose count is not 1, makes the result EMPTY. The result
		// comes from a copy stream, so editing it does not touch the rig.
		for (ItemStack stack : chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList()) {
			if (!matches(stack)) continue; if (found.isEmpty() && stack.getCount() == 1) found = stack; else return ItemStack.EMPTY;
		}
		return found;
	}
	public static boolean installed(ItemStack chest) { return !module(chest).isEmpty(); }
	private static List<ItemStack> slots(ItemStack module) { return module.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList(); }
	/**
	 * Out-of-range indices, such as the reserve of a module whose container is empty or holds one
	 * item, read as EMPTY.
	 */
	private static ItemStack slot(ItemStack module, int index) { var slots = slots(module); return index < slots.size() ? slots.get(index) : ItemStack.EMPTY; }
	/**
	 * Empty stacks count as bullets here, so empty magazine and reserve slots pass the ammo
	 * checks.
	 */
	private static boolean bullet(ItemStack stack) { return stack.isEmpty() || BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Identifier.parse(AMMO)); }
	/** Module contains at most one group of ordinary magazine and reserve bullets. */
	static boolean validContents(ItemStack module) {
		if (!matches(module) || module.getCount() != 1) return false;
		var slots = slots(module); for (int n = 0; n < slots.size(); n++) {
			// Slots beyond index 1 must be empty. The magazine may hold at most 8 bullets and the
			// reserve at most 64.
			ItemStack stack = slots.get(n); if (n > 1 && !stack.isEmpty() || !bullet(stack) || stack.getCount() > (n == 0 ? CAPACITY : RESERVE_CAPACITY)) return false;
		}
		// Both slots must carry identical components so that rounds moved between them stay one
		// kind of bullet.
		ItemStack mag = slot(module, 0), reserve = slot(module, 1); return mag.isEmpty() || reserve.isEmpty() || ItemStack.isSameItemSameComponents(mag, reserve);
	}
	public static int count(ItemStack chest) { ItemStack m = module(chest); return validContents(m) ? slot(m, 0).getCount() : 0; }
	public static int reserve(ItemStack chest) { ItemStack m = module(chest); return validContents(m) ? slot(m, 1).getCount() : 0; }
	/**
	 * Compare-and-swap: it fails unless expected equals the current canonical module in item and
	 * components. It then writes the replacement over the first matching stack in the rig. Callers
	 * pass a copy they read earlier, so a module changed in between is not overwritten.
	 */
	static boolean replace(ItemStack chest, ItemStack expected, ItemStack replacement) {
		if (expected.isEmpty() || !ItemStack.matches(expected, module(chest))) return false;
		ArrayList<ItemStack> contents = new ArrayList<>(chest.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
		for (int n = 0; n < contents.size(); n++) if (matches(contents.get(n))) { contents.set(n, replacement); chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents)); return true; }
		return false;
	}
	static void store(ItemStack module, ItemStack mag, ItemStack reserve) { module.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(mag, reserve))); }
	/** Loads ordinary bullets into the supported chest module only. */
	public static String load(ServerPlayer player, ItemStack chest) {
		if (player.level().isClientSide()) return "Server only."; ItemStack original = module(chest); if (!validContents(original)) return "Fit a valid Shoulder Guns I module first.";
		ItemStack mag = slot(original, 0).copy(), reserve = slot(original, 1).copy(); int before = mag.getCount() + reserve.getCount();
		// The current ammo stack, magazine first, is passed as the kind to match, and 72 is the
		// most that can be taken.
		List<ItemStack> inventory = SuitAmmoInventory.forLoad(player, !mag.isEmpty() ? mag : reserve, AMMO, CAPACITY + RESERVE_CAPACITY, ShoulderGuns::bullet);
		// Each candidate stack must match whatever already fills the magazine and the reserve, so
		// mixed bullet variants are skipped.
		for (ItemStack stack : inventory) if (!stack.isEmpty() && bullet(stack) && (mag.isEmpty() || ItemStack.isSameItemSameComponents(mag, stack)) && (reserve.isEmpty() || ItemStack.isSameItemSameComponents(reserve, stack))) {
			// The magazine fills before the reserve. For example, with 3 in the magazine, an empty
			// reserve and a stack of 20, 5 go into the magazine (now 8) and the remaining 15 go
			// into the reserve.
			int intoMag = Math.min(CAPACITY - mag.getCount(), stack.getCount()); if (intoMag > 0) { if (mag.isEmpty()) mag = stack.copyWithCount(intoMag); else mag.grow(intoMag); stack.shrink(intoMag); }
			int taken = Math.min(RESERVE_CAPACITY - reserve.getCount(), stack.getCount()); if (taken > 0) { if (reserve.isEmpty()) reserve = stack.copyWithCount(taken); else reserve.grow(taken); stack.shrink(taken); }
			if (mag.getCount() == CAPACITY && reserve.getCount() == RESERVE_CAPACITY) break;
		}
		// If nothing moved, the message depends only on whether the total was already 72. A partly
		// filled module with no usable bullets therefore reports that bullets are required.
		if (mag.getCount() + reserve.getCount() == before) return before == CAPACITY + RESERVE_CAPACITY ? "Shoulder magazine and reserve are full." : "Ordinary bullets are required.";
		// Loading resets RELOAD_AT to 0, which drops any pending or running reload.
		ItemStack changed = original.copy(); store(changed, mag, reserve); changed.set(RELOAD_AT.get(), 0L);
		// The inventory is committed only after the swap succeeds, so bullets are never taken from
		// the player without being stored in the module.
		if (!replace(chest, original, changed)) return "Shoulder module changed."; SuitAmmoInventory.commit(player, inventory); player.getInventory().setChanged();
		return "Shoulder magazine: " + mag.getCount() + "/" + CAPACITY + "; reserve: " + reserve.getCount() + "/" + RESERVE_CAPACITY + ".";
	}
	static void pending(ItemStack chest) {
		// A request is recorded only from idle (0), so a running deadline or an earlier request is
		// never overwritten.
		ItemStack original = module(chest); if (!validContents(original) || original.getOrDefault(RELOAD_AT.get(), 0L) != 0L) return;
		ItemStack changed = original.copy(); changed.set(RELOAD_AT.get(), -1L); replace(chest, original, changed);
	}
	public static boolean reloading(ItemStack chest) { return module(chest).getOrDefault(RELOAD_AT.get(), 0L) > 0L; }
	static boolean settle(ItemStack chest, int openTimer, boolean extended, long now) {
		// Reload work happens only while the guns are retracted: not extended and with an open
		// timer of 0.
		ItemStack original = module(chest); if (!validContents(original) || extended || openTimer != 0) return false;
		long deadline = original.getOrDefault(RELOAD_AT.get(), 0L); if (deadline == 0L) return false;
		ItemStack mag = slot(original, 0).copy(), reserve = slot(original, 1).copy(); ItemStack changed = original.copy();
		// A pending request turns into a deadline only if the magazine has room and the reserve
		// has rounds; otherwise it is dropped back to 0.
		if (deadline == -1L) changed.set(RELOAD_AT.get(), mag.getCount() < CAPACITY && !reserve.isEmpty() ? now + RELOAD_TICKS : 0L);
		else {
			// Moves as many rounds as fit. For example, with a magazine of 2 and a reserve of 10,
			// a request at tick 100 sets the deadline to 140, and at tick 140 six rounds move,
			// leaving the magazine at 8 and the reserve at 4.
			if (now < deadline) return false; int amount = Math.min(CAPACITY - mag.getCount(), reserve.getCount());
			if (amount > 0) { if (mag.isEmpty()) mag = reserve.copyWithCount(amount); else mag.grow(amount); reserve.shrink(amount); }
			store(changed, mag, reserve); changed.set(RELOAD_AT.get(), 0L);
		}
		// True only when this call turned a request into a running deadline and the swap
		// succeeded. Completing a reload or dropping a request returns false.
		return replace(chest, original, changed) && deadline == -1L && changed.getOrDefault(RELOAD_AT.get(), 0L) > 0L;
	}

	public static boolean wants(LivingEntity entity) { return entity != null && entity.getData(ShoulderGunAbility.EXTENDED.get()); }
	public static List<AISensors.Mark> targets(LivingEntity entity) { return entity == null ? List.of() : entity.getData(ShoulderGunAbility.MARKS.get()); }
	public static boolean available(LivingEntity e) { return e.isAlive() && !e.isSpectator() && SuitEnergy.powered(e) && !SuitWear.fitting(e) && !SuitIcing.blocked(e) && !SuitEnergy.disabled(e) && !e.hasEffect(SerumEffects.FROZEN) && !StasisControl.itemsBlocked(e) && !PreventActionsAbility.blocked(e) && validContents(module(e.getItemBySlot(EquipmentSlot.CHEST))); }
	/**
	 * 1024 is 32 squared, so targets must be within 32 blocks. The player-harm check applies only
	 * when a server player aims at another player.
	 */
	static boolean eligible(LivingEntity owner, LivingEntity target) { return target != owner && target.isAlive() && !target.isSpectator() && target.level() == owner.level() && (!(owner instanceof Player viewer) || !target.isInvisibleTo(viewer)) && owner.distanceToSqr(target) <= 1024.0 && owner.hasLineOfSight(target) && (!(owner instanceof ServerPlayer p) || !(target instanceof Player other) || p.canHarmPlayer(other)); }

	/** Muzzle aligned with the visible arms and clamped against immediate walls. */
	static Vec3 origin(LivingEntity owner, boolean left) {
		// Side and forward are horizontal unit vectors built from the body yaw, not the head, so
		// the muzzles follow the torso.
		double yaw = Math.toRadians(owner.yBodyRot); Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		// Each muzzle sits 0.12 below the eye, 0.5325 to one side and 0.4 forward; a positive side
		// offset is used for the left barrel.
		Vec3 eye = owner.getEyePosition(); Vec3 desired = eye.add(0, -0.12, 0).add(side.scale(left ? 0.5325 : -0.5325)).add(forward.scale(0.4));
		var hit = owner.level().clip(new ClipContext(eye, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		// If a block lies between the eye and the muzzle, the spawn point moves back 0.02 toward
		// the eye from the hit point, so the projectile does not start inside the block.
		return hit.getType() == HitResult.Type.MISS ? desired : hit.getLocation().subtract(desired.subtract(eye).normalize().scale(0.02));
	}

	static CustomProjectile projectile(LivingEntity owner, Vec3 origin, Vec3 direction) {
		// The projectile's own damage is 0 and gravity is off. It lives 40 ticks and dies on its
		// first entity or block hit, so any harm it does comes from the hit actions.
		ServerLevel level = (ServerLevel) owner.level(); CompoundTag data = new CompoundTag(); data.putFloat("damage", 0.0F); data.putString("damage_type", "fenvilia:bullet"); data.putFloat("gravity", 0.0F); data.putFloat("size", 0.1F); data.putInt("lifetime", 40); data.putBoolean("die_on_entity_hit", true); data.putBoolean("die_on_block_hit", true);
		RegistryOps<Tag> ops = owner.registryAccess().createSerializationContext(NbtOps.INSTANCE); data.put("appearances", CustomProjectile.APPEARANCE_CODEC.listOf().encodeStart(ops, List.of(new CustomProjectile.RenderLayerAppearance(List.of(Identifier.parse("fenvilia:generic/bullet"))))).getOrThrow());
		// The same BulletHitAction, carrying the owner's UUID and 12 damage, is encoded once and
		// copied for block hits.
		Tag actions = Action.LIST_CODEC.encodeStart(ops, List.of(new BulletHitAction(AMMO, owner.getUUID().toString(), DAMAGE))).getOrThrow();
		data.put("entity_hit_actions", actions); data.put("block_hit_actions", actions.copy());
		// The shot is aimed with speed 6 and inaccuracy 0.
		CustomProjectile shot = new CustomProjectile(PalladiumEntityTypes.CUSTOM_PROJECTILE.get(), level); shot.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data)); shot.setOwner(owner); shot.setPos(origin); shot.shoot(direction.x, direction.y, direction.z, 6.0F, 0.0F);
		shot.getPersistentData().putString(SHOT_OWNER, owner.getUUID().toString()); return shot;
	}

	/** Fires one bullet, alternating between the left and right barrel. */
	static boolean fire(LivingEntity owner, LivingEntity target) {
		// Requires an open timer of at least 9. A null target is allowed and means firing along
		// the owner's look direction.
		if (!(owner.level() instanceof ServerLevel level) || !available(owner) || !ShoulderGunAbility.held(owner) || !wants(owner) || ShoulderGunAbility.openTimer(owner) < 9 || target != null && !eligible(owner, target)) return false;
		ItemStack chest = owner.getItemBySlot(EquipmentSlot.CHEST); ItemStack original = module(chest); if (count(chest) <= 0 || reloading(chest)) return false;
		boolean left = original.getOrDefault(NEXT_LEFT.get(), true); Vec3 muzzle = origin(owner, left); Vec3 direction = target == null ? owner.getLookAngle() : target.getBoundingBox().getCenter().subtract(muzzle).normalize();
		// A targeted shot is refused if any block lies between the chosen muzzle and the centre of
		// the target's bounding box.
		if (target != null && level.clip(new ClipContext(muzzle, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() != HitResult.Type.MISS) return false;
		CustomProjectile shot = projectile(owner, muzzle, direction); if (!level.addFreshEntity(shot)) return false;
		// After the spawn, the rig is checked again: the same chest stack instance must still be
		// equipped and the module unchanged. Otherwise the shot is removed and no round is spent.
		if (owner.getItemBySlot(EquipmentSlot.CHEST) != chest || !ItemStack.matches(original, module(chest))) { shot.discard(); return false; }
		// The round is taken from a copy. Shrinking the last round leaves an empty magazine, and
		// the barrel flips for the next shot.
		ItemStack changed = original.copy(); ItemStack mag = slot(changed, 0).copy(); mag.shrink(1); store(changed, mag, slot(changed, 1)); changed.set(NEXT_LEFT.get(), !left);
		if (!replace(chest, original, changed)) { shot.discard(); return false; }
		WeaponService.muzzleSmoke(owner, muzzle); RepulsorAbility.sound(owner, "m4_carbine", 1, 1); if (owner instanceof ServerPlayer p) p.getInventory().setChanged(); return true;
	}
	private ShoulderGuns() {}
}
