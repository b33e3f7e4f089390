/*
 * Keeps four suit-part stacks in a placed case and runs the timed session that moves them between
 * the case and a player's equipment slots. The static helpers read, pack and edit the suitcase
 * item's container component. VIEWS caches a mutable part list per carrier so inventory servicing
 * can edit parts before commitService writes them back. begin (dress from a case) and remove (pack
 * worn parts into a new case) both go through start, which checks the player and the space and
 * then records a Session in ACTIVE. Each player tick calls tick, which holds the pose, aborts if
 * anything drifts, and at the deadline moves the stacks before finish releases everything.
 * register must be called for the type, the tick and the abort listeners to exist.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerUtil;

/**
 * Compact carrier that owns four real suit-part stacks. Direct in-world use is a dressing transition
 * rather than an inventory teleport.
 */
public final class Mark5Suitcase extends BlockEntity implements WorldChanges.TransportStorage {
	/**
	 * Only takes effect once register passes the mod event bus to it.
	 */
	private static final DeferredRegister<BlockEntityType<?>> TYPES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Mark5Suitcase>> TYPE =
			TYPES.register("mark5_suitcase", () -> new BlockEntityType<>(Mark5Suitcase::new, FenviliaBlocks.MARK5_SUITCASE.get()));

	/**
	 * Client-side hooks with no-op defaults, called from onLoad and setRemoved only when the level
	 * is client-side; client code can replace them.
	 */
	public static Consumer<Mark5Suitcase> clientLoaded = suitcase -> {};
	public static Consumer<Mark5Suitcase> clientRemoved = suitcase -> {};

	/**
	 * Slots follow ExosuitStand.SLOTS order; slot 1 is treated as the chest (energy check and name
	 * source) and slot 0 gets MASK_OPEN cleared when worn.
	 */
	private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
	/**
	 * True while a Session uses this case as its station; loadAdditional honours the saved value
	 * only on the client, so a server load starts it false.
	 */
	private boolean occupied;

	public Mark5Suitcase(BlockPos pos, BlockState state) {
		super(TYPE.get(), pos, state);
	}

	public static boolean is(ItemStack stack) {
		return !stack.isEmpty() && stack.is(FenviliaBlocks.MARK5_SUITCASE.asItem());
	}

	/**
	 * Returns copies of the stored stacks, or an empty list for a non-suitcase stack or one with
	 * no container component.
	 */
	public static List<ItemStack> contents(ItemStack stack) {
		if (!is(stack)) {
			return List.of();
		}
		return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList();
	}

	/**
	 * Needs exactly four entries, each valid for its own slot index under the MARK5 definition; a
	 * padded or short list fails.
	 */
	public static boolean complete(List<ItemStack> items) {
		if (items.size() != 4) {
			return false;
		}
		for (int slot = 0; slot < 4; slot++) {
			if (!SuitParts.valid(items.get(slot), slot, AssemblyDefinitions.MARK5)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns EMPTY for an incomplete set; otherwise the item's container holds the four parts and
	 * its custom name comes from slot 1's SuitParts data.
	 */
	public static ItemStack pack(List<ItemStack> items) {
		if (!complete(items)) {
			return ItemStack.EMPTY;
		}
		ItemStack result = new ItemStack(FenviliaBlocks.MARK5_SUITCASE.asItem());
		result.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
		SuitParts.Data data = items.get(1).get(SuitParts.DATA.get());
		result.set(DataComponents.CUSTOM_NAME, Component.literal(data.name()));
		return result;
	}

	/**
	 * Keyed by carrier stack; weak keys let entries go once the carrier is no longer referenced.
	 */
	private static final Map<ItemStack, View> VIEWS = new WeakHashMap<>();
	/**
	 * At most one session per player: start refuses a player already present here.
	 */
	private static final Map<ServerPlayer, Session> ACTIVE = new WeakHashMap<>();

	/** Small stack view for inventory servicing. */
	public static ItemStack servicePart(ItemStack carrier, int slot) {
		// Out-of-range slots and non-suitcase stacks give EMPTY. The returned stack is the live
		// entry in the cached list, so edits to it stay staged until commitService.
		if (!is(carrier) || slot < 0 || slot > 3) {
			return ItemStack.EMPTY;
		}
		ItemContainerContents component = carrier.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
		View view = VIEWS.get(carrier);
		// Reference comparison: any new component set on the carrier, even with equal contents,
		// rebuilds the view from fresh copies and drops uncommitted edits.
		if (view == null || view.component() != component) {
			ArrayList<ItemStack> parts = new ArrayList<>(component.allItemsCopyStream().toList());
			// Pads short contents, e.g. three stored parts get EMPTY at slot 3, so any slot 0–3
			// can be read.
			while (parts.size() < 4) {
				parts.add(ItemStack.EMPTY);
			}
			view = new View(component, parts);
			VIEWS.put(carrier, view);
		}
		return view.parts().get(slot);
	}

	public static void commitService(ItemStack carrier) {
		View view = VIEWS.get(carrier);
		// Skips the write if the carrier's component was replaced since the view was built, so
		// staged edits never overwrite newer contents.
		if (view == null || carrier.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY) != view.component()) {
			return;
		}
		carrier.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(view.parts()));
		SuitParts.Data data = view.parts().get(1).get(SuitParts.DATA.get());
		if (data != null) {
			carrier.set(DataComponents.CUSTOM_NAME, Component.literal(data.name()));
		}
		// Rebinds the view to the component just set; without this the next servicePart would see
		// a mismatch and rebuild, losing the shared list.
		VIEWS.put(carrier, new View(carrier.get(DataComponents.CONTAINER), view.parts()));
	}

	public List<ItemStack> displayedParts() {
		return parts.stream().map(ItemStack::copy).toList();
	}

	public boolean occupied() {
		return occupied;
	}

	/**
	 * Copies the carrier's parts in; slots beyond the carrier's contents become EMPTY and entries
	 * past four are ignored.
	 */
	public void insert(ItemStack carrier) {
		List<ItemStack> source = contents(carrier);
		for (int slot = 0; slot < 4; slot++) {
			parts.set(slot, slot < source.size() ? source.get(slot) : ItemStack.EMPTY);
		}
		changed();
	}

	public ItemStack take() {
		// take leaves the parts in place when pack returns EMPTY, so incomplete contents stay in
		// the case.
		ItemStack result = pack(parts);
		if (result.isEmpty()) {
			return result;
		}
		// The fixed-size list keeps four slots, now empty.
		parts.clear();
		changed();
		return result;
	}

	/**
	 * On the server the block update sends getUpdatePacket, so clients receive the new parts and
	 * occupied flag.
	 */
	private void changed() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	public boolean begin(ServerPlayer player) {
		// 16.0 is the squared distance, so the player must be within 4 blocks of the case centre.
		if (occupied || !complete(parts) || player.distanceToSqr(worldPosition.getCenter()) > 16.0d) {
			return false;
		}
		return start(player, this, false);
	}

	/**
	 * Undressing: the worn parts are the snapshot and a new case block is placed at the end.
	 */
	public static boolean remove(ServerPlayer player) {
		return start(player, null, true);
	}

	/**
	 * Holds the live equipment stacks, not copies; tick compares these references against the
	 * session snapshot.
	 */
	private static List<ItemStack> worn(ServerPlayer player) {
		ArrayList<ItemStack> result = new ArrayList<>();
		for (EquipmentSlot slot : ExosuitStand.SLOTS) {
			result.add(player.getItemBySlot(slot));
		}
		return result;
	}

	private static boolean start(ServerPlayer player, Mark5Suitcase station, boolean removing) {
		if (ACTIVE.containsKey(player) || DressingMotion.active(player) || !player.isAlive() || !player.onGround()
				|| player.containerMenu != player.inventoryMenu || !SuitWear.canEnter(player)
				|| StasisControl.abilityInputBlocked(player)) {
			return false;
		}
		// The dressing snapshot copies the list but shares the station's stack objects, so tick's
		// identity check sees any replacement.
		List<ItemStack> snapshot = removing ? worn(player) : new ArrayList<>(station.parts);
		// Dressing also needs all four equipment slots empty, and supply must accept the chest in
		// slot 1.
		if (!complete(snapshot) || !removing && worn(player).stream().anyMatch(stack -> !stack.isEmpty())
				|| !supply(player, snapshot.get(1))) {
			return false;
		}
		Direction direction = Direction.fromYRot(player.getYRot());
		// Removal places the case 0.4 block ahead of the player; dressing uses the case's own
		// position. E.g. facing south (stepZ 1) with feet at z 10: anchor z 9, centre z 9.5 + 0.65
		// = 10.15.
		BlockPos feet = removing ? BlockPos.containing(player.position().add(direction.getStepX() * 0.4d, 0.0d, direction.getStepZ() * 0.4d)) : station.worldPosition;
		BlockPos anchor = feet.relative(direction.getOpposite());
		Vec3 center = Vec3.atBottomCenterOf(anchor).add(direction.getStepX() * 0.65d, 0.0d, direction.getStepZ() * 0.65d);
		// Requires feet inside the border and loaded, a solid block under the anchor, and for
		// removal a replaceable block where the case will go.
		if (!player.level().getWorldBorder().isWithinBounds(feet) || !player.level().hasChunkAt(feet)
				|| !player.level().getBlockState(anchor.below()).isSolid()
				|| removing && !player.level().getBlockState(feet).canBeReplaced()) {
			return false;
		}
		// The held body box, 0.92 wide and spanning 0.24 to 2.10 above the centre, must be free of
		// collisions.
		if (!player.level().noCollision(player, new AABB(center.x - 0.46d, center.y + 0.24d, center.z - 0.46d,
				center.x + 0.46d, center.y + 2.10d, center.z + 0.46d))) {
			return false;
		}

		float yaw = direction.toYRot();
		int duration = ExosuitTimings.duration(player, 400);
		Session session = new Session(player, station, removing, player.level().getGameTime() + duration,
				anchor.immutable(), feet.immutable(), yaw, List.copyOf(snapshot));
		// Registered before DressingMotion.begin and hold, so the tick and abort listeners see the
		// session from the first tick.
		ACTIVE.put(player, session);
		if (station != null) {
			station.occupied = true;
			station.changed();
		}
		DressingMotion.begin(player, anchor, duration, removing, yaw, snapshot);
		SuitEnergy.deactivate(player);
		EntityFlightHandler flight = EntityFlightHandler.get(player);
		if (flight.getFlightType() instanceof PoweredFlightType) {
			flight.forceStopFlight();
		}
		// Snaps the player into the held pose right away instead of waiting for the next tick.
		hold(session);
		return true;
	}

	/**
	 * A chest that already stores energy and has capacity passes at once. Otherwise its modules
	 * must hold exactly one positive-output module and at most one arc reactor; a second of either
	 * fails. With no reactor module the worn reactor is used, and the reactor advanced to now must
	 * have energy left.
	 */
	private static boolean supply(ServerPlayer player, ItemStack chest) {
		if (SuitEnergy.disabled(player)) {
			return false;
		}
		if (chest.getOrDefault(SuitEnergy.STORED.get(), 0) > 0 && SuitEnergy.capacity(chest) > 0) {
			return true;
		}
		List<ItemStack> modules = chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList();
		int capacity = 0;
		ItemStack reactor = ItemStack.EMPTY;
		for (ItemStack module : modules) {
			int output = EnergySystems.output(module);
			if (output > 0) {
				if (capacity != 0) return false;
				capacity = output;
			}
			if (ArcReactor.is(module)) {
				if (!reactor.isEmpty()) return false;
				reactor = module;
			}
		}
		if (capacity == 0 || SuitEnergy.capacity(chest) == 0) {
			return false;
		}
		if (reactor.isEmpty()) {
			reactor = ArcReactor.worn(player);
		}
		if (!ArcReactor.is(reactor)) {
			return false;
		}
		var advanced = ArcReactor.advance(ArcReactor.read(reactor),
				reactor.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY),
				ArcReactor.now(), ArcReactor.spec(reactor));
		return advanced.state().energy() > 0;
	}

	private static void hold(Session session) {
		ServerPlayer player = session.player;
		ControlRestraints.hold(player, session, 15);
		Vec3 target = DressingMotion.view(player).center();
		player.setDeltaMovement(Vec3.ZERO);
		// Run on every hold so the player is not moved and no fall damage builds up while
		// suspended.
		player.resetFallDistance();
		// Thresholds are 0.01 block (0.0001 squared) and 0.01 degree of yaw or pitch.
		if (player.position().distanceToSqr(target) > 0.0001d
				|| Math.abs(Mth.wrapDegrees(player.getYRot() - session.yaw)) > 0.01d
				|| Math.abs(player.getXRot()) > 0.01d) {
			// Resync the client only once it has drifted from the held pose.
			player.connection.teleport(target.x, target.y, target.z, session.yaw, 0.0f);
		}
		player.setPos(target);
		DressingMotion.align(player, session.yaw);
	}

	/**
	 * Removing from ACTIVE, freeing the station and releasing restraints happen on both outcomes;
	 * only the DressingMotion call differs.
	 */
	private static void finish(Session session, boolean completed) {
		// Debug trace, printed only when the named system property is true; the stack string is
		// cut to 900 characters.
		if (Boolean.getBoolean("fenvilia.tests.mark5Suitcase")) {
			System.out.println("MARK5_FINISH success=" + completed
					+ " position=" + session.player.position()
					+ " stationRemoved=" + (session.station != null && session.station.isRemoved())
					+ " remaining=" + (session.deadline - session.player.level().getGameTime())
					+ " trace=" + Arrays.toString(Thread.currentThread().getStackTrace()).substring(0,
					Math.min(900, Arrays.toString(Thread.currentThread().getStackTrace()).length())));
		}
		ACTIVE.remove(session.player);
		if (session.station != null) {
			session.station.occupied = false;
			session.station.changed();
		}
		ControlRestraints.release(session.player, session);
		if (completed) {
			DressingMotion.completed(session.player);
		} else {
			DressingMotion.clear(session.player);
		}
	}

	private static void tick(ServerPlayer player) {
		Session session = ACTIVE.get(player);
		if (session == null) {
			return;
		}
		long time = player.level().getGameTime();
		// Aborts if the player died, the motion ended, the case chunk unloaded, the player is more
		// than 4 blocks from the anchor, or the station is gone or in another level.
		if (!player.isAlive() || !DressingMotion.active(player) || !player.level().hasChunkAt(session.casePos)
				|| player.position().distanceToSqr(Vec3.atBottomCenterOf(session.anchor)) > 16.0d
				|| session.station != null && (session.station.isRemoved() || session.station.level != player.level())) {
			finish(session, false);
			return;
		}
		List<ItemStack> current = session.removing ? worn(player) : session.station.parts;
		for (int slot = 0; slot < 4; slot++) {
			// Reference check: swapping any tracked stack for another object, even an equal one,
			// cancels the session.
			if (current.get(slot) != session.originals.get(slot)) {
				finish(session, false);
				return;
			}
		}
		hold(session);
		if (time < session.deadline) {
			return;
		}
		// Removal: places a case facing the session yaw, then moves the live worn stacks into it
		// and empties the slots.
		if (session.removing) {
			if (!player.level().getBlockState(session.casePos).canBeReplaced()) {
				finish(session, false);
				return;
			}
			BlockState state = FenviliaBlocks.MARK5_SUITCASE.get().defaultBlockState()
					.setValue(Mark5SuitcaseBlock.FACING, Direction.fromYRot(session.yaw));
			player.level().setBlock(session.casePos, state, Block.UPDATE_ALL);
			if (!(player.level().getBlockEntity(session.casePos) instanceof Mark5Suitcase target)) {
				finish(session, false);
				return;
			}
			for (int slot = 0; slot < 4; slot++) {
				target.parts.set(slot, player.getItemBySlot(ExosuitStand.SLOTS[slot]));
				player.setItemSlot(ExosuitStand.SLOTS[slot], ItemStack.EMPTY);
			}
			target.changed();
		} else {
			ArrayList<ItemStack> deployed = new ArrayList<>(session.station.parts);
			session.station.parts.clear();
			// Slot 0 is put on with its mask closed.
			deployed.get(0).set(SuitParts.MASK_OPEN.get(), Boolean.FALSE);
			for (int slot = 0; slot < 4; slot++) {
				player.setItemSlot(ExosuitStand.SLOTS[slot], deployed.get(slot));
			}
			// Dropped from ACTIVE before the block is removed, so preRemoveSideEffects does not
			// finish this session as failed; the parts are already cleared, so nothing drops
			// either.
			ACTIVE.remove(player);
			player.level().setBlock(session.casePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
		finish(session, true);
		// Syncs the changed equipment to the client and flags the power handler to re-evaluate.
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		PowerUtil.getPowerHandler(player).markDirty();
	}

	/**
	 * Registers the block entity type and recipe on the mod bus; the per-tick driver, the
	 * leave-level and death aborts, the /exosuit suitcase command (result 1 on start, 0 on
	 * refusal) and the clearing of both maps on server stop go on the NeoForge bus.
	 */
	public static void register(IEventBus modEventBus) {
		TYPES.register(modEventBus);
		Mark5PackingRecipe.register(modEventBus);
		Mark5Ground.register();
		var events = NeoForge.EVENT_BUS;
		events.addListener((PlayerTickEvent.Post event) -> {
			if (event.getEntity() instanceof ServerPlayer player) tick(player);
		});
		events.addListener((EntityLeaveLevelEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				Session session = ACTIVE.get(player);
				if (session != null) finish(session, false);
			}
		});
		events.addListener((LivingDeathEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				Session session = ACTIVE.get(player);
				if (session != null) finish(session, false);
			}
		});
		events.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("exosuit")
				.then(Commands.literal("suitcase").executes(context -> remove(context.getSource().getPlayerOrException()) ? 1 : 0))));
		events.addListener((ServerStoppedEvent event) -> {
			ACTIVE.clear();
			VIEWS.clear();
		});
	}

	@Override
	public void relinquishTransportedResources() {
		// Iterates a copy because finish removes entries from ACTIVE.
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			if (session.station == this) {
				finish(session, false);
			}
		}
		// Empties the case without dropping anything.
		parts.clear();
		changed();
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.store("parts", ItemStack.OPTIONAL_CODEC.listOf(), parts);
		output.putBoolean("occupied", occupied);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		parts.clear();
		// Missing or short data leaves the remaining slots empty; entries past four are ignored.
		List<ItemStack> loaded = input.read("parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
		for (int slot = 0; slot < Math.min(4, loaded.size()); slot++) {
			parts.set(slot, loaded.get(slot));
		}
		occupied = level != null && level.isClientSide() && input.getBooleanOr("occupied", false);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Full data so a chunk-load sync carries the parts and occupied flag, like the block
		// update packet.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		if (level.isClientSide()) {
			clientLoaded.accept(this);
		}
	}

	@Override
	public void setRemoved() {
		if (level != null && level.isClientSide()) {
			clientRemoved.accept(this);
		}
		super.setRemoved();
	}

	/**
	 * Ends sessions using this case as failed. On the server a complete set drops as one packed
	 * suitcase 0.15 above the floor, otherwise each part drops loose.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			if (session.station == this) {
				finish(session, false);
			}
		}
		if (level != null && !level.isClientSide()) {
			ItemStack result = take();
			if (!result.isEmpty()) {
				Containers.dropItemStack(level, pos.getX() + 0.5d, pos.getY() + 0.15d, pos.getZ() + 0.5d, result);
			} else {
				Containers.dropContents(level, pos, parts);
			}
		}
		super.preRemoveSideEffects(pos, state);
	}

	private record View(ItemContainerContents component, List<ItemStack> parts) {}

	/**
	 * casePos is the feet position: the case being used when dressing, or where the new case goes
	 * when removing.
	 */
	private record Session(ServerPlayer player, Mark5Suitcase station, boolean removing, long deadline,
						   BlockPos anchor, BlockPos casePos, float yaw, List<ItemStack> originals) {}
}
