/*
 * Runs the server side of the shoulder grenade launchers. Each arm module (side 0 left, side 1
 * right) holds up to eight grenades in its container component, and load moves ammo into it from
 * the player's suit ammo storage. On every server player tick, tick reads the fire and mark inputs
 * as rising edges and keeps the synced ORDERS target list in step with ammo and target validity.
 * Once the open and aim animations are far enough along, it fires queued orders alternately from
 * each side through launch and fire. A volley that launches anything stamps READY on the chest,
 * which blocks fire for 300 ticks; per-player edge and queue state lives in STATES.
 */
package net.fenvilia.power.exosuit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.PropulsionGrenade;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.util.PlayerUtil;

/** Server-authoritative timed lock/volley state for Propulsion Grenades. */
public final class PropulsionGrenades {

	/**
	 * Indexed by side, 0 for the left arm and 1 for the right, as ready and origin map them.
	 */
	public static final String[] IDS = {"fenvilia:propulsion_grenade_launcher", "fenvilia:propulsion_grenade_launcher"};
	public static final String AMMO = "fenvilia:propulsion_grenade";
	public static final String MODE = "grenades";

	/**
	 * A marked target: entity orders carry the target's UUID and network id with BlockPos.ZERO,
	 * block orders carry NONE, id -1 and the hit block; point is the entity's box centre or the
	 * block hit location.
	 */
	public record Order(UUID entity, int id, BlockPos block, Vec3 point) {
		/**
		 * Entity orders match on UUID alone; block orders also need the same block, so marks on
		 * two different blocks count as different targets.
		 */
		public boolean same(Order o) {
			return entity.equals(o.entity) && (!entity.equals(NONE) || block.equals(o.block));
		}

		/**
		 * All-zero UUID used as the no-entity marker for block orders.
		 */
		public static final UUID NONE = new UUID(0, 0);
		static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
				UUIDUtil.CODEC.fieldOf("entity").forGetter(Order::entity),
				Codec.INT.fieldOf("id").forGetter(Order::id),
				BlockPos.CODEC.fieldOf("block").forGetter(Order::block),
				Vec3.CODEC.fieldOf("point").forGetter(Order::point)).apply(i, Order::new));
	}

	private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
	/**
	 * Starts as an empty list, is synced only to the player who holds it, and its network codec
	 * accepts at most 16 orders.
	 */
	public static final Supplier<AttachmentType<List<Order>>> ORDERS = DATA.register("grenade_orders", () -> AttachmentType.<List<Order>>builder(() -> List.of())
			.sync((holder, viewer) -> holder == viewer, ByteBufCodecs.fromCodec(Order.CODEC.listOf(0, 16))).build());
	/**
	 * True while the player aims in grenade mode; open accepts it in place of an active armour
	 * mode.
	 */
	public static final Supplier<AttachmentType<Boolean>> DEPLOYED = DATA.register("grenade_deployed", () -> AttachmentType.<Boolean>builder(() -> false).sync(ByteBufCodecs.BOOL).build());
	private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
	/**
	 * Game time at which the volley lock ends, stored on the chest stack; lockTicks turns it into
	 * remaining ticks.
	 */
	public static final Supplier<DataComponentType<Long>> READY = COMPONENTS.registerComponentType("grenade_salvo_ready",
		builder -> builder.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

	/**
	 * Server-only per-player bookkeeping for tick; none of it is saved or synced.
	 */
	private static final class State {
		/**
		 * Compared by reference, so a different chest stack object resets the queue and marks.
		 */
		ItemStack chest = ItemStack.EMPTY;
		/**
		 * Previous tick's fire and mark inputs, kept for rising-edge detection.
		 */
		boolean fire;
		boolean mark;
		/**
		 * Which launcher launch tries first; it is flipped after each successful shot.
		 */
		boolean nextRight;
		/**
		 * Last processed game time; MIN_VALUE lets the first call run.
		 */
		long tick = Long.MIN_VALUE;
		/**
		 * Orders captured on a fire press, waiting until the launchers are ready.
		 */
		List<Order> pending = List.of();
		/**
		 * Set when fire was pressed with no marks, so one unguided grenade goes out.
		 */
		boolean manual;
	}
	/**
	 * Weak keys let a discarded entity's state be collected; logout and server stop also clear it.
	 */
	private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

	public static void register(IEventBus bus) {
		DATA.register(bus);
		COMPONENTS.register(bus);
		IEventBus events = NeoForge.EVENT_BUS;
		// Post phase only, and only server players, so state is never built on the client.
		events.addListener((PlayerTickEvent.Post event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				tick(player);
			}
		});
		events.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> STATES.remove(event.getEntity()));
		events.addListener((ServerStoppedEvent ignored) -> STATES.clear());
	}

	public static boolean matches(ItemStack s, int side) {
		// Launcher item placed in the arm slot for this side.
		return s.is(AssemblyDefinitions.item(IDS[side])) && ArmWeaponSlots.at(s, side);
	}

	public static boolean supports(ItemStack chest, ItemStack m, int side) {
		// Unlike matches, this does not check the arm slot.
		return SuitModels.mark6(chest) && m.is(AssemblyDefinitions.item(IDS[side]));
	}

	public static ItemStack module(ItemStack chest, int side) {
		if (!SuitModels.mark6(chest)) {
			return ItemStack.EMPTY;
		}
		// Accepts only a launcher stack with count exactly one; anything else reads as not
		// installed.
		ItemStack m = ModuleCopies.single(chest, s -> s.is(AssemblyDefinitions.item(IDS[side])) && ArmWeaponSlots.at(s, side));
		return m.getCount() == 1 ? m : ItemStack.EMPTY;
	}

	public static boolean installed(ItemStack chest, int side) {
		return !module(chest, side).isEmpty();
	}

	public static int count(ItemStack chest, int side) {
		List<ItemStack> cargo = module(chest, side).getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
				.allItemsCopyStream().filter(s -> !s.isEmpty()).toList();
		// Valid only when the magazine holds exactly one non-empty stack of grenade ammo of at
		// most eight: 5 grenades gives 5, while nine grenades, or grenades plus any other item,
		// give 0.
		return cargo.size() == 1 && cargo.getFirst().is(AssemblyDefinitions.item(AMMO)) && cargo.getFirst().getCount() <= 8 ? cargo.getFirst().getCount() : 0;
	}

	public static int total(ItemStack chest) {
		return count(chest, 0) + count(chest, 1);
	}

	public static int capacity(ItemStack chest) {
		// 8 per installed launcher, so 0, 8 or 16.
		return (installed(chest, 0) ? 8 : 0) + (installed(chest, 1) ? 8 : 0);
	}

	/**
	 * Writes value over the first chest container slot holding this side's launcher and stores a
	 * new container on the chest; when no slot matches, the chest is left unchanged.
	 */
	private static void replace(ItemStack chest, int side, ItemStack value) {
		List<ItemStack> all = new ArrayList<>(chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList());
		for (int i = 0; i < all.size(); i++) {
			if (matches(all.get(i), side)) {
				all.set(i, value);
				chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(all));
				return;
			}
		}
	}

	/**
	 * Tops up one side from suit ammo storage and returns a status message for the player; nothing
	 * changes unless at least one grenade moves.
	 */
	public static String load(ServerPlayer player, ItemStack chest, int side) {
		if (!installed(chest, side)) {
			return "Fit the launcher first.";
		}
		int base = count(chest, side);
		if (base >= 8) {
			return "Magazine full.";
		}
		ItemStack module = module(chest, side);
		// A zero count with a non-empty container means contents that count rejects, such as a
		// foreign item or more than eight, which loading would overwrite.
		if (base == 0 && module.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().anyMatch(value -> !value.isEmpty())) {
			return "Invalid ammunition storage.";
		}
		List<ItemStack> storage = SuitAmmoInventory.forLoad(player, base > 0
				? module.get(DataComponents.CONTAINER).allItemsCopyStream().filter(s -> !s.isEmpty()).findFirst().orElse(ItemStack.EMPTY)
				: ItemStack.EMPTY, AMMO, 8, s -> s.is(AssemblyDefinitions.item(AMMO)));
		// A copy of the magazine's current stack, so new grenades are only added to an identical
		// stack.
		ItemStack reserve = base > 0
				? module.get(DataComponents.CONTAINER).allItemsCopyStream().filter(s -> !s.isEmpty()).findFirst().orElse(ItemStack.EMPTY).copy()
				: ItemStack.EMPTY;
		int moved = 0;
		for (ItemStack source : storage) {
			// Skips other items, and grenades whose components differ from the magazine stack,
			// keeping the magazine one homogeneous stack.
			if (!source.is(AssemblyDefinitions.item(AMMO)) || !reserve.isEmpty() && !ItemStack.isSameItemSameComponents(reserve, source)) {
				continue;
			}
			// Fills to eight in total: with base 3 and sources of 2 and 6, the first gives 2 and
			// the second min(8-3-2, 6) = 3, making 8; the next source gets 0 and the loop stops.
			int amount = Math.min(8 - base - moved, source.getCount());
			if (amount <= 0) {
				break;
			}
			if (reserve.isEmpty()) {
				reserve = source.copyWithCount(amount);
			} else {
				reserve.grow(amount);
			}
			source.shrink(amount);
			moved += amount;
		}
		if (moved == 0) {
			return "Propulsion Grenades required.";
		}
		// The chest is rewritten before storage is committed, and nothing is committed when no
		// grenade moved.
		ItemStack updated = module.copy();
		updated.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(reserve)));
		replace(chest, side, updated);
		SuitAmmoInventory.commit(player, storage);
		sync(player);
		return "Grenades loaded: " + (base + moved) + "/8.";
	}

	/**
	 * Chest and module edits happen in place on the stack, so the inventory is flagged and the
	 * menu pushed to the client.
	 */
	private static void sync(ServerPlayer player) {
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
	}

	public static boolean available(LivingEntity user) {
		return user != null && SuitArmorModes.available(user) && capacity(user.getItemBySlot(EquipmentSlot.CHEST)) > 0;
	}

	public static boolean open(LivingEntity user, int side) {
		// Open also holds while DEPLOYED is set, even if the armour mode is not active.
		return available(user) && installed(user.getItemBySlot(EquipmentSlot.CHEST), side)
				&& (SuitArmorModes.active(user) || user.getData(DEPLOYED.get()));
	}

	public static boolean aiming(LivingEntity user, int side) {
		return available(user) && installed(user.getItemBySlot(EquipmentSlot.CHEST), side) && WeaponModes.held(user, MODE);
	}

	public static int lockTicks(LivingEntity user) {
		// Remaining lock, from 0 to 300: READY 1300 at game time 1100 gives 200, and a chest
		// without READY gives 0.
		return Math.clamp(user.getItemBySlot(EquipmentSlot.CHEST).getOrDefault(READY.get(), 0L) - user.level().getGameTime(), 0, 300);
	}

	private static boolean input(LivingEntity user, String name) {
		// Reads an ability of the power for suit part 1; a missing power or ability counts as not
		// pressed.
		var power = SuitModels.powerForPart(user, 1);
		var ability = power == null ? null : AbilityLookup.get(power, name);
		return ability != null && ability.isEnabled();
	}

	/**
	 * True only once every installed side has its open animation at 10 or more and its aim
	 * animation at 6 or more; with neither side installed, it is true whenever the power exists.
	 */
	private static boolean ready(LivingEntity user) {
		var power = SuitModels.powerForPart(user, 1);
		if (power == null) {
			return false;
		}
		for (int side = 0; side < 2; side++) {
			if (!installed(user.getItemBySlot(EquipmentSlot.CHEST), side)) {
				continue;
			}
			String side_name = side == 0 ? "left" : "right";
			for (String key : List.of("grenade_open_" + side_name, "grenade_aim_" + side_name)) {
				var ability = AbilityLookup.get(power, key);
				if (ability == null || ability.getAnimationTimerValue() < (key.contains("open") ? 10 : 6)) {
					return false;
				}
			}
		}
		return true;
	}

	public static List<Order> orders(LivingEntity user) {
		return user.getData(ORDERS.get());
	}

	/**
	 * Returns null for misses, so mark then does nothing.
	 */
	public static Order order(HitResult hit) {
		if (hit instanceof EntityHitResult entity) {
			return new Order(entity.getEntity().getUUID(), entity.getEntity().getId(), BlockPos.ZERO,
					entity.getEntity().getBoundingBox().getCenter());
		}
		// Block results of type MISS are rejected here.
		if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
			return new Order(Order.NONE, -1, block.getBlockPos().immutable(), block.getLocation());
		}
		return null;
	}

	/**
	 * Toggles a target: up to three marks stack on one target, each using one grenade, and a
	 * fourth mark removes all of its entries, so marking one entity four times gives 1, 2, 3
	 * entries and then none. New marks are refused once the list holds as many orders as grenades
	 * loaded.
	 */
	public static boolean mark(ServerPlayer player, Order order) {
		if (!WeaponModes.held(player, MODE) || !ShoulderGunAbility.targetingAvailable(player) || order == null) {
			return false;
		}
		List<Order> orders = new ArrayList<>(orders(player));
		long assignments = orders.stream().filter(order::same).count();
		if (assignments >= 3) {
			orders.removeIf(order::same);
		} else if (orders.size() >= total(player.getItemBySlot(EquipmentSlot.CHEST))) {
			return false;
		} else {
			orders.add(order);
		}
		// Stored as an immutable copy, so the attachment never shares this working list.
		player.setData(ORDERS.get(), List.copyOf(orders));
		PlayerUtil.playSound(player, player.getX(), player.getEyeY(), player.getZ(), Identifier.parse("fenvilia:exosuit_target_lock"),
				player.getSoundSource(), 1.0F, 1.0F);
		return true;
	}

	/**
	 * Loaded during class initialisation; a missing file, an IOException, or a side without
	 * exactly eight final_tip entries makes initialisation fail.
	 */
	private static final Map<String, List<Vec3>> PORTS = ports();

	private static Map<String, List<Vec3>> ports() {
		try (InputStream input = PropulsionGrenades.class.getResourceAsStream("/assets/fenvilia/fenvilia/model/mark6_grenade_ports.json")) {
			JsonObject root = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, List<Vec3>> ports = new HashMap<>();
			for (String side : List.of("left", "right")) {
				List<Vec3> values = new ArrayList<>();
				for (JsonElement element : root.getAsJsonArray(side)) {
					JsonArray value = element.getAsJsonObject().getAsJsonArray("final_tip");
					values.add(new Vec3(value.get(0).getAsDouble(), value.get(1).getAsDouble(), value.get(2).getAsDouble()));
				}
				if (values.size() != 8) {
					throw new IllegalStateException("Expected eight real grenade ports");
				}
				ports.put(side, List.copyOf(values));
			}
			return Map.copyOf(ports);
		} catch (IOException exception) {
			throw new IllegalStateException(exception);
		}
	}

	public static Vec3 origin(LivingEntity user, int side) {
		// Uses the port of the highest loaded grenade (count minus one), clamped so an empty
		// magazine still gives port 0.
		int port = count(user.getItemBySlot(EquipmentSlot.CHEST), side) - 1;
		port = Math.clamp(port, 0, 7);
		Vec3 source = PORTS.get(side == 0 ? "left" : "right").get(port);
		Vec3 forward = user.getLookAngle();
		// Horizontal vector perpendicular to the look direction, pointing to the user's left.
		Vec3 lateral = new Vec3(forward.z, 0.0D, -forward.x).normalize();
		Vec3 up = forward.cross(lateral);
		// Shoulder point inside the body, lowered when crouching and shifted sideways per arm; it
		// starts the wall check.
		Vec3 shoulder = user.position().add(0.0D, user.isCrouching() ? 1.175D : 1.375D, 0.0D)
				.add(lateral.scale(side == 0 ? 0.3125D : -0.3125D));
		// Port coordinates are re-expressed relative to a per-side reference of x 5 and y 22
		// before ArmWeaponPose maps them into the world.
		double right = source.x - (side == 0 ? 5.0D : -5.0D);
		double up_px = 22.0D - source.y;
		Vec3 projected = ArmWeaponPose.origin(user, side,
				(float) right, (float) up_px, (float) source.z);
		// Clips the shoulder-to-port segment against block colliders; if a wall is in the way, the
		// grenade starts 0.015 back along the look direction from the hit, so it does not spawn
		// inside the block.
		var wall = user.level().clip(new ClipContext(shoulder,
				projected, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
		return wall.getType() == HitResult.Type.MISS ? projected : wall.getLocation().subtract(forward.scale(0.015D));
	}

	/**
	 * Spawns one grenade from one side and takes one round from that magazine; returns null with
	 * no ammo spent when a gate fails, the side is empty, or the entity is not added.
	 */
	public static PropulsionGrenade fire(ServerPlayer player, int side, Order order) {
		if (!available(player) || !WeaponModes.held(player, MODE) || lockTicks(player) > 0
				|| !ready(player) || order != null && !ShoulderGunAbility.targetingAvailable(player)) {
			return null;
		}
		ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
		ItemStack module = module(chest, side);
		if (count(chest, side) == 0) {
			return null;
		}
		PropulsionGrenade grenade = new PropulsionGrenade(FenviliaEntities.PROPULSION_GRENADE.get(), player.level());
		grenade.configure(player, origin(player, side), player.getLookAngle(), order);
		if (!player.level().addFreshEntity(grenade)) {
			return null;
		}
		// Spawning can run other code, so the same chest object and an unchanged module are
		// required before ammo is taken; otherwise the grenade is removed.
		if (player.getItemBySlot(EquipmentSlot.CHEST) != chest || !ItemStack.matches(module, module(chest, side))) {
			grenade.discard();
			return null;
		}
		ItemStack updated = module.copy();
		ItemStack reserve = module.get(DataComponents.CONTAINER).allItemsCopyStream().filter(value -> !value.isEmpty())
				.findFirst().orElse(ItemStack.EMPTY).copy();
		// Removing the last grenade leaves an empty stack, which count then reads as 0.
		reserve.shrink(1);
		updated.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(reserve)));
		replace(chest, side, updated);
		sync(player);
		RepulsorAbility.sound(player, "exosuit_missile_launch", 0.55F, 1.6F);
		return grenade;
	}

	/**
	 * Fires from the preferred side, or the other one when it is empty, then points nextRight at
	 * the side not used: left, right, left; if right is empty, left fires again and right stays
	 * next.
	 */
	private static boolean launch(ServerPlayer player, State state, Order order) {
		int launcher = state.nextRight ? 1 : 0;
		if (count(state.chest, launcher) == 0) {
			launcher = 1 - launcher;
		}
		if (fire(player, launcher, order) == null) {
			return false;
		}
		state.nextRight = launcher == 0;
		return true;
	}

	public static void tick(ServerPlayer player) {
		State state = STATES.computeIfAbsent(player, ignored -> new State());
		long tick = player.level().getGameTime();
		// Guards against running twice in one game tick.
		if (state.tick == tick) {
			return;
		}
		state.tick = tick;
		ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
		boolean aim = available(player) && WeaponModes.held(player, MODE);
		boolean fire = input(player, "grenade_fire_input");
		boolean mark = input(player, "grenade_mark_input");
		// A swapped or replaced chest stack drops the queue and the synced marks.
		if (state.chest != chest) {
			state.chest = chest;
			state.pending = List.of();
			state.manual = false;
			player.setData(ORDERS.get(), List.of());
		}
		boolean fire_edge = fire && !state.fire;
		boolean mark_edge = mark && !state.mark;
		state.fire = fire;
		state.mark = mark;
		// Written only on change, to avoid repeated syncs.
		if (player.getData(DEPLOYED.get()) != aim) {
			player.setData(DEPLOYED.get(), aim);
		}
		// Leaving grenade mode or losing the suit cancels marks and any queued volley.
		if (!aim) {
			state.pending = List.of();
			state.manual = false;
			if (!orders(player).isEmpty()) {
				player.setData(ORDERS.get(), List.of());
			}
			return;
		}
		List<Order> active = new ArrayList<>(orders(player));
		// Entity orders drop once the target is gone, not living, or no longer eligible; block
		// orders stay.
		active.removeIf(order -> {
			if (!order.entity.equals(Order.NONE)) {
				var target = player.level().getEntity(order.entity);
				return !(target instanceof LivingEntity living) || !ShoulderGuns.eligible(player, living);
			}
			return false;
		});
		// Trims the newest orders first, until there are no more orders than loaded grenades.
		while (active.size() > total(chest)) {
			active.removeLast();
		}
		if (!ShoulderGunAbility.targetingAvailable(player)) {
			active.clear();
		}
		if (!active.equals(orders(player))) {
			player.setData(ORDERS.get(), List.copyOf(active));
		}
		if (mark_edge && ShoulderGunAbility.targetingAvailable(player)) {
			// Marks on a rising edge only, by raycasting up to 32 for eligible living entities or
			// blocks.
			HitResult hit = Targeting.hit(player, 32.0D, entity -> entity instanceof LivingEntity living
					&& ShoulderGuns.eligible(player, living));
			mark(player, order(hit));
		}
		// Fire presses during the lock are ignored, not queued; with no marks, the press becomes a
		// manual single shot.
		if (fire_edge && lockTicks(player) == 0) {
			state.pending = List.copyOf(orders(player));
			state.manual = state.pending.isEmpty();
		}
		// Queued shots wait here across ticks until the launcher animations reach ready.
		if (ready(player) && lockTicks(player) == 0) {
			if (!state.pending.isEmpty()) {
				List<Order> orders = state.pending;
				state.pending = List.of();
				// Marks are cleared before launching; orders that fail to launch, such as when
				// ammo runs out, are dropped.
				player.setData(ORDERS.get(), List.of());
				int fired = 0;
				for (Order order : orders) {
					if (launch(player, state, order)) {
						fired++;
					}
				}
				if (fired > 0) {
					// Only a volley that launched at least one grenade starts the 300-tick lock;
					// manual shots set none.
					chest.set(READY.get(), tick + 300L);
					sync(player);
				}
			} else if (state.manual) {
				state.manual = false;
				launch(player, state, null);
			}
		}
	}

	private PropulsionGrenades() {}
}
