/*
 * Runs a timed exchange of Mark IV armor between a player and this platform's four stored slots. A
 * player who stands within 0.4 blocks of the platform centre for 20 ticks is passed to begin.
 * begin picks the direction (take worn Mark IV pieces off, or put the stored set on), records the
 * stacks involved and registers the player in ACTIVE. From then on the player-tick listener routes
 * to tick, which pins the player each tick and cancels if reach, menu or any recorded stack
 * changes; at the deadline the items move and end releases the player.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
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
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerUtil;

/** Authoritative dressing field for assembled Mark IV armor. */
// @formatter:off
public final class Mark4DressingStation extends BlockEntity implements Container, WorldChanges.TransportStorage {
    /**
     * Registers the block entity type under the fenvilia namespace; TYPE is only usable after
     * register(IEventBus) has attached TYPES to the mod bus.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    /**
     * Built for the second exosuit dressing platform block; the constructor reads TYPE, so
     * instances can only be created once registration has resolved it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Mark4DressingStation>> TYPE = TYPES.register("exosuit_dressing_platform_ii", () -> new BlockEntityType<>(Mark4DressingStation::new, FenviliaBlocks.EXOSUIT_DRESSING_PLATFORM_II.get()));
    /**
     * Base handoff length in ticks; ExosuitTimings.duration adjusts it per player before the
     * deadline is set.
     */
    public static final int TICKS = 360;
    /**
     * Stored suit pieces, indexed to match ExosuitStand.SLOTS.
     */
    private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * Count of open menus; begin refuses to start while it is above zero.
     */
    private int viewers;
    /**
     * Maps a player to the station running their handoff; weak keys let a player object be
     * collected even if no listener removed it.
     */
    private static final Map<ServerPlayer, Mark4DressingStation> ACTIVE = new WeakHashMap<>();
    private ServerPlayer user;
    private boolean removing;
    /**
     * Game time at which tick performs the transfer.
     */
    private long deadline;
    /**
     * Facing the player is held at, snapped to a multiple of 90 degrees.
     */
    private float yaw;
    /**
     * The exact stack objects taking part, compared by reference every tick so that any swap or
     * replacement cancels.
     */
    private List<ItemStack> snapshot = List.of();
    // Players must stand centred on a platform for one second before a handoff begins.
    private static final Map<ServerPlayer, Waiting> WAITING = new WeakHashMap<>();
    /** Whether the entity is currently in a dressing sequence on a Mark IV platform. */
    public static boolean transition(LivingEntity player) { return ACTIVE.containsKey(player); }
    public boolean busy() { return user != null; }
    public boolean removing() { return removing; }
    /**
     * Ticks left until the deadline, clamped at zero; a deadline of 1000 at game time 940 gives
     * 60, and the result is 0 once past it or when idle.
     */
    public int remaining() { return busy() ? (int) Math.max(0, deadline - level.getGameTime()) : 0; }
    public Mark4DressingStation(BlockPos pos, BlockState state) { super(TYPE.get(), pos, state); }
    public static boolean valid(ItemStack stack, int slot) { return SuitParts.valid(stack, slot, AssemblyDefinitions.MARK4); }
    /**
     * Fixed point players are held at: one block in on X and Z from the block position and an
     * eighth of a block up.
     */
    public Vec3 center() { return new Vec3(worldPosition.getX() + 1.0, worldPosition.getY() + 0.125, worldPosition.getZ() + 1.0); }
    private boolean accessible(ServerPlayer player) {
        // Reach is a squared distance, so 64 means within 8 blocks; the block here must also still
        // form a complete platform.
        return !isRemoved() && player.isAlive() && player.level() == level && player.distanceToSqr(center()) < 64 &&
                getBlockState().getBlock() instanceof DressingPlatform2Block block && block.complete(level, worldPosition);
    }
    /**
     * Requires that no handoff is running, so stillValid, which calls this, also closes open menus
     * while the station is busy.
     */
    public boolean usable(ServerPlayer player) { return !busy() && accessible(player) && !StasisControl.itemsBlocked(player) && !PreventActionsAbility.blocked(player); }

    /**
     * Must be called once with the mod bus; it attaches the type register there and the gameplay
     * listeners to the NeoForge event bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        IEventBus events = NeoForge.EVENT_BUS;
        // Drives both phases: an active handoff ticks its station, otherwise the player is checked
        // for standing still on a platform.
        events.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            var active = ACTIVE.get(player);
            if (active != null) { active.tick(player); return; }
            // Sneaking, an open menu or failing SuitWear.canEnter resets the wait, so a player can
            // cross a platform without triggering it.
            if (!player.isAlive() || player.isShiftKeyDown() || player.containerMenu != player.inventoryMenu || !SuitWear.canEnter(player)) { WAITING.remove(player); return; }
            var pos = player.blockPosition();
            var state = player.level().getBlockState(pos);
            // The block at the player's feet is tried first, then the one below it.
            if (!(state.getBlock() instanceof DressingPlatform2Block))
                state = player.level().getBlockState(pos = pos.below());
            // 0.16 is a squared distance: the player must be within 0.4 blocks of the centre.
            if (!(state.getBlock() instanceof DressingPlatform2Block)
                    || !(player.level().getBlockEntity(DressingPlatform2Block.anchor(pos, state)) instanceof Mark4DressingStation station)
                    || player.distanceToSqr(station.center()) > 0.16) { WAITING.remove(player); return; }
            var waiting = WAITING.get(player);
            // The wait only completes on the same station; moving to another restarts the 20-tick
            // count, so arriving at game time 500 begins at 520.
            if (waiting != null && waiting.station == station) {
                if (player.level().getGameTime() - waiting.tick >= 20) { WAITING.remove(player); station.begin(player); }
            } else WAITING.put(player, new Waiting(station, player.level().getGameTime()));
        });
        // Logging out, leaving a server level or dying cancels any running handoff and forgets the
        // wait.
        events.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> release(event.getEntity()));
        events.addListener((EntityLeaveLevelEvent event) -> { if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) release(living); });
        events.addListener((LivingDeathEvent event) -> release(event.getEntity()));
        // Clears the static maps so no entries carry over between server runs.
        events.addListener((ServerStoppedEvent event) -> { ACTIVE.clear(); WAITING.clear(); });
    }
    private static void release(LivingEntity player) { var active = ACTIVE.get(player); if (active != null) active.cancel(); WAITING.remove(player); }
    private record Waiting(Mark4DressingStation station, long tick) {}

    /**
     * Removing: every worn piece must fit its Mark IV slot with that stored slot empty, and at
     * least one piece must be worn. Dressing: all four worn slots must be empty, each stored part
     * must fit its slot, and the set must be compatible.
     */
    private boolean canTransfer(ServerPlayer player, boolean removing) {
        boolean present = false;
        for (int i = 0; i < 4; i++) {
            ItemStack worn = player.getItemBySlot(ExosuitStand.SLOTS[i]);
            if (removing) { if (worn.isEmpty()) continue; present = true; if (!valid(worn, i) || !parts.get(i).isEmpty()) return false; }
            else if (!worn.isEmpty() || !valid(parts.get(i), i)) return false;
        }
        return removing ? present : SuitParts.compatible(parts);
    }

    public boolean transfer(ServerPlayer player) { return begin(player); }
    /** Begins a timed handoff; the inventories only change once it completes. */
    public boolean begin(ServerPlayer player) {
        if (!usable(player) || viewers > 0 || player.containerMenu != player.inventoryMenu) return false;
        if (DressingStation.transition(player) || SuitWear.fitting(player) || !SuitWear.canEnter(player) || player.distanceToSqr(center()) > 0.16) return false;
        boolean off = false;
        // Any valid Mark IV piece on the player means removal; otherwise the stored set is put on.
        for (int i = 0; i < 4; i++) off |= valid(player.getItemBySlot(ExosuitStand.SLOTS[i]), i);
        if (!canTransfer(player, off)) return false;
        removing = off; user = player; snapshot = new ArrayList<>();
        // Records the stacks that will move: the worn ones for removal, the stored ones for
        // dressing.
        for (int i = 0; i < 4; i++) snapshot.add(off ? player.getItemBySlot(ExosuitStand.SLOTS[i]) : parts.get(i));
        int duration = ExosuitTimings.duration(player, TICKS);
        deadline = level.getGameTime() + duration;
        // Snaps facing to the nearest quarter turn, so 130 becomes 90 and -100 becomes -90.
        yaw = Math.round(player.getYRot() / 90f) * 90f;
        DressingMotion.begin(player, worldPosition, duration, off, yaw, snapshot);
        ACTIVE.put(player, this); WAITING.remove(player);
        // Before the suit comes off, its energy is switched off, and flight is stopped only if it
        // is the powered flight type.
        if (off) { SuitEnergy.deactivate(player); EntityFlightHandler flight = EntityFlightHandler.get(player); if ((Object) flight.getFlightType() instanceof PoweredFlightType) flight.forceStopFlight(); }
        hold(player); setChanged(); return true;
    }
    /**
     * Runs every handoff tick: restrains the player for this station, zeroes velocity and fall
     * distance, and sends a teleport only when position is off by more than 0.01 blocks or the
     * angles by more than 0.01 degrees, avoiding a packet every tick.
     */
    private void hold(ServerPlayer player) {
        ControlRestraints.hold(player, this, 15); player.setDeltaMovement(Vec3.ZERO); player.resetFallDistance();
        Vec3 target = center();
        if (player.position().distanceToSqr(target) > 1.0E-4 || Math.abs(Mth.wrapDegrees(player.getYRot() - yaw)) > 0.01f || Math.abs(player.getXRot()) > 0.01f)
            player.connection.teleport(target.x, target.y, target.z, yaw, 0);
        // The server position is set every tick regardless, keeping it exact between teleports.
        player.setPos(target); DressingMotion.align(player, yaw);
    }

    public void tick(ServerPlayer player) {
        if (user != player) return;
        // Abandons the handoff if the station becomes unreachable, a menu opens, the player drifts
        // over 2 blocks away or the transfer stops being valid.
        if (!accessible(player) || player.containerMenu != player.inventoryMenu || player.distanceToSqr(center()) > 2 * 2 || !canTransfer(player, removing)) { cancel(); return; }
        for (int i = 0; i < 4; i++) if (snapshot.get(i) != (removing ? player.getItemBySlot(ExosuitStand.SLOTS[i]) : parts.get(i))) { cancel(); return; }
        // Holding runs before the deadline check, so the player stays pinned on the final tick
        // too.
        hold(player); if (level.getGameTime() < deadline) return;
        if (removing) {
            // Only non-empty worn pieces move; canTransfer already ensured each target slot is
            // empty.
            for (int i = 0; i < 4; i++) { ItemStack worn = player.getItemBySlot(ExosuitStand.SLOTS[i]); if (worn.isEmpty()) continue; player.setItemSlot(ExosuitStand.SLOTS[i], ItemStack.EMPTY); parts.set(i, worn); }
        } else {
            // The stored parts are copied before the list is cleared, and the helmet at index 0
            // gets its mask set closed before it is equipped.
            List<ItemStack> worn = new ArrayList<>(parts); parts.clear(); worn.get(0).set(SuitParts.MASK_OPEN.get(), false);
            for (int i = 0; i < 4; i++) player.setItemSlot(ExosuitStand.SLOTS[i], worn.get(i));
        }
        // end runs first so the player leaves ACTIVE; then helmet state, inventory and power data
        // are refreshed.
        boolean worn = !removing; end(worn); SuitParts.observeHelmet(player); player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges(); PowerUtil.getPowerHandler(player).markDirty(); setChanged();
    }
    public void cancel() { end(false); }
    /**
     * user is cleared first so busy() turns false; ACTIVE.remove(player, this) drops the entry
     * only if it still points at this station. A completed dressing keeps the final motion, while
     * any other ending clears it.
     */
    private void end(boolean wearing) {
        ServerPlayer player = user; user = null; snapshot = List.of();
        if (player != null) { ACTIVE.remove(player, this); if (wearing) DressingMotion.completed(player); else DressingMotion.clear(player); ControlRestraints.release(player, this); SuitWear.waitForExit(player, center()); WAITING.remove(player); }
        setChanged();
    }

    @Override public int getContainerSize() { return 4; }
    @Override public int getMaxStackSize() { return 1; }
    @Override public boolean isEmpty() { return parts.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return parts.get(slot); }
    /**
     * While busy, this and every mutator below do nothing, returning EMPTY where a stack is
     * expected, so recorded stacks cannot change mid-handoff.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return !busy() && valid(stack, slot); }
    @Override public boolean stillValid(Player player) { return player instanceof ServerPlayer server && usable(server); }
    @Override public ItemStack removeItem(int slot, int amount) { if (busy()) return ItemStack.EMPTY; ItemStack removed = ContainerHelper.removeItem(parts, slot, amount); setChanged(); return removed; }
    @Override public ItemStack removeItemNoUpdate(int slot) { if (busy()) return ItemStack.EMPTY; ItemStack removed = ContainerHelper.takeItem(parts, slot); setChanged(); return removed; }
    /**
     * Empty stacks are always accepted so slots can be cleared; non-empty ones must fit the slot.
     */
    @Override public void setItem(int slot, ItemStack stack) { if (busy() || !stack.isEmpty() && !valid(stack, slot)) return; parts.set(slot, stack); setChanged(); }
    @Override public void clearContent() { if (busy()) return; parts.clear(); setChanged(); }
    public void startOpen(Player player) { viewers++; }
    /**
     * Clamped so extra closes cannot drive the count negative.
     */
    public void stopOpen(Player player) { viewers = Math.max(0, viewers - 1); }
    /**
     * Discards the stored parts without dropping them, after cancelling any running handoff.
     */
    @Override public void relinquishTransportedResources() { cancel(); parts.clear(); setChanged(); }

    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.store("parts", ItemStack.OPTIONAL_CODEC.listOf(), parts); }
    /**
     * Loading cancels any handoff and resets every slot; only the first four saved entries are
     * used, and missing ones stay empty.
     */
    @Override protected void loadAdditional(ValueInput input) { super.loadAdditional(input); cancel(); parts.clear(); List<ItemStack> items = input.read("parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of()); for (int i = 0; i < Math.min(4, items.size()); i++) parts.set(i, items.get(i)); }


    /** Cancels any running handoff when removed on the server. */
    @Override public void setRemoved() { if (level != null && !level.isClientSide()) cancel(); super.setRemoved(); }
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Parts are copied and cleared before dropping so each stack drops once; drops happen on
        // the server only, at the block centre a quarter block up.
        cancel(); List<ItemStack> drops = new ArrayList<>(parts); parts.clear();
        if (level != null && !level.isClientSide()) for (ItemStack drop : drops) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, drop);
        super.preRemoveSideEffects(pos, state);
    }
}
// @formatter:on
