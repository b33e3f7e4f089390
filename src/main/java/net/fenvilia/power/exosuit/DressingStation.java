/*
 * Block entity at the platform center that stores up to four suit parts in a 4-slot container
 * holding one item per slot. A player tick listener starts a fitting once a player has stood still
 * at the center for 20 ticks. begin() either takes the worn suit off into the station, when any
 * worn slot holds a valid part, or puts the stored parts onto the player. During a fitting the
 * static ACTIVE map links the player to this station, and tick() holds the player in place,
 * cancels on any change, and moves the items at the deadline. ACTIVE and WAITING are shared by all
 * stations; register() installs the listeners that feed them.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;
import net.threetag.palladium.power.PowerUtil;
import org.jetbrains.annotations.Nullable;

public final class DressingStation extends BlockEntity implements Container, WorldChanges.TransportStorage {
	private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DressingStation>> TYPE = TYPES.register("exosuit_dressing_platform", () -> new BlockEntityType<>(DressingStation::new, FenviliaBlocks.EXOSUIT_DRESSING_PLATFORM.get()));
	/**
	 * Links each player to the station running their fitting. Entries are added in begin, removed
	 * in end, and cleared when the server stops.
	 */
	private static final Map<LivingEntity, DressingStation> ACTIVE = new WeakHashMap<>();
	/**
	 * Records, for each player standing at a station's center, which station it is and the game
	 * time they arrived.
	 */
	private static final Map<LivingEntity, Waiting> WAITING = new WeakHashMap<>();
	/**
	 * Index i pairs with ExosuitStand.SLOTS[i]; an empty stack means that part is absent.
	 */
	private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
	/**
	 * Non-null exactly while a fitting runs; busy() reads it.
	 */
	private @Nullable ServerPlayer user;
	/**
	 * True when the fitting takes the suit off the player, false when it puts the stored parts on.
	 */
	private boolean removing;
	/**
	 * Game time at which tick() transfers the items.
	 */
	private long deadline;
	private float fittingYaw;
	/**
	 * Holds the source stacks captured at begin. tick() compares them by reference, so replacing
	 * any stack cancels the fitting.
	 */
	private List<ItemStack> snapshot = List.of();
	/**
	 * Counts open menus; begin refuses to start while this is above zero.
	 */
	private int viewers;

	public DressingStation(BlockPos position, BlockState state) {
		super(TYPE.get(), position, state);
	}

	public static boolean transition(LivingEntity entity) {
		// True if the entity is fitting at any of the three station kinds.
		return ACTIVE.containsKey(entity) || Mark4DressingStation.transition(entity) || Mark6DressingStation.transition(entity);
	}

	public static @Nullable DressingStation active(LivingEntity entity) {
		return ACTIVE.get(entity);
	}

	public static boolean valid(ItemStack stack, int index) {
		var data = stack.get(SuitParts.DATA.get());
		// A part qualifies only if it carries SuitParts data, its model shares the Mark2 rig, and
		// it fits slot index.
		return data != null && SuitModels.sharesMark2Rig(data.model()) && SuitModels.validRigPart(stack, index);
	}

	public Vec3 center() {
		return Vec3.atBottomCenterOf(worldPosition).add(0, 1, 0);
	}

	public boolean busy() {
		return user != null;
	}

	public boolean removing() {
		return busy() && removing;
	}

	public int remaining() {
		// Remaining ticks until the deadline, clamped at 0; it is 0 when idle.
		return busy() ? (int) Math.max(0, deadline - level.getGameTime()) : 0;
	}

	private boolean accessible(ServerPlayer player) {
		// Requires the same level, distance under 8 blocks (64 squared), and a complete platform
		// around this anchor.
		return !isRemoved() && player.isAlive() && player.level() == level && player.distanceToSqr(center()) < 64 && DressingPlatformBlock.complete(level, worldPosition);
	}

	public boolean usable(ServerPlayer player) {
		return !busy() && accessible(player) && !StasisControl.itemsBlocked(player) && !PreventActionsAbility.blocked(player);
	}

	public static void register(IEventBus bus) {
		TYPES.register(bus);
		Mark4DressingStation.register(bus);
		Mark6DressingStation.register(bus);
		DressingMotion.register(bus);
		DressingMenu.register(bus);
		var events = NeoForge.EVENT_BUS;
		events.<PlayerTickEvent.Post>addListener(event -> {
			if (!(event.getEntity() instanceof ServerPlayer player))
				return;
			var active = ACTIVE.get(player);
			if (active != null) {
				active.tick(player);
				return;
			}
			// Any of these conditions resets the one-second wait.
			if (!player.isAlive() || player.isShiftKeyDown() || player.containerMenu != player.inventoryMenu || !SuitWear.canEnter(player)) {
				WAITING.remove(player);
				return;
			}
			var below = player.blockPosition().below();
			var belowState = player.level().getBlockState(below);
			// The player must stand on a platform cell whose anchor holds a DressingStation and be
			// within 0.4 blocks of its center (0.16 squared).
			if (!(belowState.getBlock() instanceof DressingPlatformBlock) || !(player.level().getBlockEntity(DressingPlatformBlock.anchor(below, belowState)) instanceof DressingStation station) || player.position().distanceToSqr(station.center()) > 0.16) {
				WAITING.remove(player);
				return;
			}
			// Standing still on the center for a second starts the fitting
			var waiting = WAITING.get(player);
			if (waiting != null && waiting.station == station) {
				// If begin then fails, the entry is already gone, so the next tick restarts the
				// 20-tick wait.
				if (player.level().getGameTime() - waiting.since >= 20) {
					WAITING.remove(player);
					station.begin(player);
				}
			} else WAITING.put(player, new Waiting(station, player.level().getGameTime()));
		});
		// Logging out, leaving a level or dying cancels the fitting and drops any wait.
		events.<PlayerEvent.PlayerLoggedOutEvent>addListener(event -> release(event.getEntity()));
		events.<EntityLeaveLevelEvent>addListener(event -> {
			var entity = event.getEntity();
			if (entity instanceof LivingEntity living && !living.level().isClientSide())
				release(living);
		});
		events.<LivingDeathEvent>addListener(event -> release(event.getEntity()));
		events.<ServerStoppedEvent>addListener(event -> {
			ACTIVE.clear();
			WAITING.clear();
		});
	}

	private static void release(LivingEntity entity) {
		var active = ACTIVE.get(entity);
		if (active != null)
			active.cancel();
		WAITING.remove(entity);
	}

	/**
	 * For removal, every non-empty worn slot must carry SuitParts data of one shared model, be
	 * valid for its index, and face an empty station slot, and at least one slot must be worn. For
	 * putting on, every worn slot must be empty, every stored part valid, and the set compatible.
	 * For example, a worn part of model A next to one of model B returns false.
	 */
	private boolean canTransfer(ServerPlayer player, boolean removing) {
		boolean any = false;
		@Nullable Identifier model = null;
		for (int i = 0; i < 4; i++) {
			var worn = player.getItemBySlot(ExosuitStand.SLOTS[i]);
			if (removing) {
				if (worn.isEmpty())
					continue;
				var data = worn.get(SuitParts.DATA.get());
				if (data == null || model != null && !model.equals(data.model()))
					return false;
				model = data.model();
				any = true;
				if (!valid(worn, i) || !parts.get(i).isEmpty())
					return false;
			} else if (!worn.isEmpty() || !valid(parts.get(i), i))
				return false;
		}
		return removing ? any : SuitParts.compatible(parts);
	}

	public boolean begin(ServerPlayer player) {
		if (!usable(player) || viewers > 0 || ACTIVE.containsKey(player) || SuitWear.stand(player) != null || !SuitWear.canEnter(player) || player.containerMenu != player.inventoryMenu || player.position().distanceToSqr(center()) > 0.16)
			return false;
		boolean suitSide = false;
		// Any valid worn part makes this a removal.
		for (int i = 0; i < 4; i++)
			suitSide |= valid(player.getItemBySlot(ExosuitStand.SLOTS[i]), i);
		if (!canTransfer(player, suitSide))
			return false;
		removing = suitSide;
		snapshot = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			snapshot.add(suitSide ? player.getItemBySlot(ExosuitStand.SLOTS[i]) : parts.get(i));
		user = player;
		// Heavy parts use the longer base length before ExosuitTimings adjusts it for the player.
		int duration = ExosuitTimings.duration(player, snapshot.stream().anyMatch(SuitModels::heavy) ? DressingMotion.HEAVY_TICKS : DressingMotion.TICKS);
		deadline = level.getGameTime() + duration;
		fittingYaw = getBlockState().getValue(DressingPlatformBlock.FACING).toYRot();
		DressingMotion.begin(player, worldPosition, duration, suitSide, fittingYaw, snapshot);
		ACTIVE.put(player, this);
		WAITING.remove(player);
		if (suitSide)
			SuitEnergy.deactivate(player);
		hold(player);
		setChanged();
		return true;
	}

	private void hold(ServerPlayer player) {
		ControlRestraints.hold(player, this, 15);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
		var center = center();
		// Teleports only when the player has drifted more than 0.01 blocks (0.0001 squared) or
		// turned more than 0.01 degrees, which avoids a packet every tick; setPos runs every time.
		if (player.position().distanceToSqr(center) > 0.0001 || Math.abs(Mth.wrapDegrees(player.getYRot() - fittingYaw)) > 0.01 || Math.abs(player.getXRot()) > 0.01)
			player.connection.teleport(center.x, center.y, center.z, fittingYaw, 0);
		player.setPos(center);
		DressingMotion.align(player, fittingYaw);
	}

	public void tick(ServerPlayer player) {
		if (user != player)
			return;
		// Moving more than 2 blocks from the center (4 squared) is one of the cancel causes.
		if (player.isShiftKeyDown() || !accessible(player) || player.containerMenu != player.inventoryMenu || player.position().distanceToSqr(center()) > 4 || !canTransfer(player, removing)) {
			cancel();
			return;
		}
		for (int i = 0; i < 4; i++)
			if (snapshot.get(i) != (removing ? player.getItemBySlot(ExosuitStand.SLOTS[i]) : parts.get(i))) {
				cancel();
				return;
			}
		hold(player);
		// Until the deadline, a tick only holds the player in place.
		if (level.getGameTime() < deadline)
			return;
		if (removing) {
			for (int i = 0; i < 4; i++) {
				var stack = player.getItemBySlot(ExosuitStand.SLOTS[i]);
				if (!stack.isEmpty()) {
					player.setItemSlot(ExosuitStand.SLOTS[i], ItemStack.EMPTY);
					parts.set(i, stack);
				}
			}
		} else {
			// The copy is taken before clearing so the station no longer holds the stacks given to
			// the player. The part in slot 0 is marked with MASK_OPEN.
			var owned = new ArrayList<>(parts);
			parts.clear();
			owned.get(0).set(SuitParts.MASK_OPEN.get(), true);
			for (int i = 0; i < 4; i++)
				player.setItemSlot(ExosuitStand.SLOTS[i], owned.get(i));
		}
		// Only putting parts on reports completion to DressingMotion; a removal ends the same way
		// as a cancel.
		end(!removing);
		// Inventory, menu and power handler are marked so the new worn items reach the client.
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		PowerUtil.getPowerHandler(player).markDirty();
		setChanged();
	}

	public void cancel() {
		end(false);
	}

	private void end(boolean completed) {
		var player = user;
		// user is cleared first, so busy() is already false during the cleanup below.
		user = null;
		snapshot = List.of();
		if (player != null) {
			ACTIVE.remove(player, this);
			if (completed)
				DressingMotion.completed(player);
			else DressingMotion.clear(player);
			ControlRestraints.release(player, this);
			SuitWear.waitForExit(player, center());
			WAITING.remove(player);
		}
		// The block entity is marked changed even when no fitting was running.
		setChanged();
	}

	@Override public int getContainerSize() { return 4; }
	@Override public int getMaxStackSize() { return 1; }
	@Override public boolean isEmpty() { return parts.stream().allMatch(ItemStack::isEmpty); }
	@Override public ItemStack getItem(int index) { return parts.get(index); }
	@Override public boolean canPlaceItem(int index, ItemStack stack) { return !busy() && valid(stack, index); }
	/**
	 * The menu becomes invalid while a fitting runs or the player is out of reach.
	 */
	@Override public boolean stillValid(Player player) { return player instanceof ServerPlayer serverPlayer && usable(serverPlayer); }

	@Override
	public ItemStack removeItem(int index, int amount) {
		// All container edits are refused while busy, so the snapshot cannot change under a
		// fitting.
		if (busy())
			return ItemStack.EMPTY;
		var result = ContainerHelper.removeItem(parts, index, amount);
		setChanged();
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int index) {
		return busy() ? ItemStack.EMPTY : ContainerHelper.takeItem(parts, index);
	}

	@Override
	public void setItem(int index, ItemStack stack) {
		// Empty stacks are always accepted when idle; invalid stacks are silently ignored.
		if (busy() || !stack.isEmpty() && !valid(stack, index))
			return;
		parts.set(index, stack);
		setChanged();
	}

	@Override
	public void clearContent() {
		if (busy())
			return;
		parts.clear();
		setChanged();
	}

	public void startOpen(Player player) { viewers++; }
	/**
	 * Clamped so that an unmatched stopOpen cannot go negative.
	 */
	public void stopOpen(Player player) { viewers = Math.max(0, viewers - 1); }

	@Override
	public void relinquishTransportedResources() {
		// Cancels the fitting and empties the slots without dropping anything.
		cancel();
		parts.clear();
		setChanged();
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Only the parts are saved; a fitting in progress is not.
		output.store("parts", ItemStack.OPTIONAL_CODEC.listOf(), parts);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Loading cancels any fitting. Saved lists longer than four are cut off, and shorter ones
		// leave the remaining slots empty.
		cancel();
		parts.clear();
		var saved = input.read("parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
		for (int i = 0; i < Math.min(4, saved.size()); i++)
			parts.set(i, saved.get(i));
	}

	@Override
	public void setRemoved() {
		if (level != null && !level.isClientSide())
			cancel();
		super.setRemoved();
	}

	@Override
	public void preRemoveSideEffects(BlockPos position, BlockState state) {
		// Cancels first so the player is released, then drops each stored part one block above the
		// station on the server.
		cancel();
		var owned = new ArrayList<>(parts);
		parts.clear();
		if (level != null && !level.isClientSide())
			for (var part : owned)
				Containers.dropItemStack(level, position.getX() + 0.5, position.getY() + 1, position.getZ() + 0.5, part);
		super.preRemoveSideEffects(position, state);
	}

	/**
	 * The station the player is waiting on and the game time they arrived at it.
	 */
	private record Waiting(DressingStation station, long since) {}
}
