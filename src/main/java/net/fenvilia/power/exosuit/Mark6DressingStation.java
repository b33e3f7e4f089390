/*
 * Stores up to four Mark 6 suit parts and, over a timed transfer, either moves them onto a player
 * standing on top of it or takes the worn parts off that player into its slots. A server
 * player-tick listener drives everything: a player mapped in ACTIVE advances that station's tick,
 * any other player is checked for newly stepping onto a station, which calls begin. begin
 * validates the player and slots, captures a snapshot, sets a deadline and slows and restrains the
 * player. tick cancels on any change, and at the deadline swaps the items. end undoes the player
 * effects and the ACTIVE entry. The container methods refuse changes while a transfer runs.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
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

public final class Mark6DressingStation extends BlockEntity implements Container, WorldChanges.TransportStorage {
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Mark6DressingStation>> TYPE =
            TYPES.register("exosuit_dressing_platform_iii", () -> new BlockEntityType<>(Mark6DressingStation::new, FenviliaBlocks.EXOSUIT_DRESSING_PLATFORM_III.get()));
    /**
     * Base transfer length, passed through ExosuitTimings.duration in begin, so the real duration
     * can differ per player.
     */
    public static final int TICKS = 520;
    /**
     * Used twice: squared as a straight-line distance limit in accessible, and as a horizontal
     * radius clamp in movement.
     */
    public static final double MAX_REACH = 64.0D;
    private static final Identifier WALK_LOAD = Identifier.parse("fenvilia:mark6_dressing_load");
    private static final Identifier WALK_PACE = Identifier.parse("fenvilia:mark6_dressing_pace");

    /**
     * Slot index matches ExosuitStand.SLOTS, so part i here pairs with the player's equipment slot
     * SLOTS[i].
     */
    private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * Count of open container screens; begin refuses to start while any are open.
     */
    private int viewers;
    /**
     * Player to station whose transfer is running; weak keys let an entry drop once the player
     * object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Mark6DressingStation> ACTIVE = new WeakHashMap<>();
    private ServerPlayer user;
    private boolean removing;
    /**
     * Game time at which tick performs the swap.
     */
    private long deadline;
    private float yaw;
    /**
     * Stacks captured at begin; tick compares them with != so replacing a stack object in any slot
     * cancels the transfer.
     */
    private List<ItemStack> snapshot = List.of();
    /**
     * Last station position each player was seen standing on, so contact fires only when that
     * position changes.
     */
    private static final Map<ServerPlayer, GlobalPos> CONTACT = new WeakHashMap<>();
    /**
     * Position from the previous processed tick; moving more than 4 blocks (squared 16) in one
     * tick cancels.
     */
    private Vec3 lastPosition;

    public static boolean transition(LivingEntity p) {
        return ACTIVE.containsKey(p);
    }

    public boolean busy() {
        return user != null;
    }

    public boolean removing() {
        return removing;
    }

    public int remaining() {
        // Example: deadline 1520 at game time 1400 gives 120; once past the deadline it clamps to
        // 0, and an idle station also reports 0.
        return busy() ? (int) Math.max(0L, deadline - level.getGameTime()) : 0;
    }

    public Mark6DressingStation(BlockPos pos, BlockState state) {
        super(TYPE.get(), pos, state);
    }

    public static boolean valid(ItemStack stack, int slot) {
        return SuitParts.valid(stack, slot, AssemblyDefinitions.MARK6);
    }

    public Vec3 center() {
        // One block above the block's bottom centre, the spot a player stands on when on top of
        // the station.
        return Vec3.atBottomCenterOf(worldPosition).add(0.0D, 1.0D, 0.0D);
    }

    private boolean accessible(ServerPlayer p) {
        // The getBlockEntity check makes a stale copy of the station fail; reach compares squared
        // distances, 64 squared being 4096.
        return !isRemoved() && p.isAlive() && p.level() == level && level.getBlockEntity(worldPosition) == this &&
                p.position().distanceToSqr(center()) <= MAX_REACH * MAX_REACH;
    }

    public boolean usable(ServerPlayer p) {
        return !busy() && accessible(p) && !StasisControl.itemsBlocked(p) && !PreventActionsAbility.blocked(p);
    }

    // Starts a transfer once when a player newly steps onto the station
    public static void contact(ServerPlayer p) {
        // The block under the player's feet; only a station there can start a transfer.
        var floor = p.blockPosition().below();
        if (!p.isAlive() || !(p.level().getBlockEntity(floor) instanceof Mark6DressingStation s)
                || Math.abs(p.getY() - floor.getY() - 1.0D) > 0.0625D) {
            CONTACT.remove(p);
            return;
        }
        var globalPos = GlobalPos.of(p.level().dimension(), floor);
        // CONTACT is updated even when begin then fails, so a refused player must step off and
        // back on to retry.
        var previous = CONTACT.put(p, globalPos);
        if (!globalPos.equals(previous)) {
            s.begin(p);
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        var game = NeoForge.EVENT_BUS;
        // contact only runs for players without an active transfer, so a dressing player is never
        // re-triggered.
        game.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                var station = ACTIVE.get(p);
                if (station != null) {
                    station.tick(p);
                } else {
                    contact(p);
                }
            }
        });
        // Death, leaving a level, logout and teleport all cancel any transfer and forget the
        // contact position.
        game.addListener((LivingDeathEvent e) -> release(e.getEntity()));
        game.addListener((EntityLeaveLevelEvent e) -> {
            if (e.getEntity() instanceof LivingEntity p && !p.level().isClientSide()) release(p);
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> release(e.getEntity()));
        // Lowest priority and the cancellation check mean only teleports that other listeners let
        // through end the transfer.
        game.addListener(EventPriority.LOWEST, (EntityTeleportEvent e) -> {
            if (!e.isCanceled() && e.getEntity() instanceof ServerPlayer p) release(p);
        });
        game.addListener((LivingEvent.LivingJumpEvent e) -> {
            var p = e.getEntity();
            if (transition(p)) {
                var v = p.getDeltaMovement();
                // Keeps downward velocity but removes any upward jump while dressing.
                p.setDeltaMovement(v.x, Math.min(0.0D, v.y), v.z);
            }
        });
        game.addListener((ServerStoppedEvent e) -> {
            // Clears both static maps so no player or station survives into the next server run.
            ACTIVE.clear();
            CONTACT.clear();
        });
    }

    // Keeps a dressing player within MAX_REACH horizontally of the station
    public static Vec3 movement(LivingEntity p, Vec3 requested) {
        var v = DressingMotion.view(p);
        if (!v.active() || !v.mark6()) return requested;
        // Same point as center(), rebuilt from the station position DressingMotion reports.
        var center = Vec3.atBottomCenterOf(v.station()).add(0.0D, 1.0D, 0.0D);
        var current = p.position().subtract(center);
        var proposed = current.add(requested);
        var length = Math.hypot(proposed.x, proposed.z);
        // A player already outside the radius is left alone rather than pulled in.
        if (length <= MAX_REACH || Math.hypot(current.x, current.z) > MAX_REACH) return requested;
        // Example: offset (60,0,0) with request (8,0,0) gives length 68, scaled to (64,0,0), so
        // the returned move is (4, y, 0).
        return new Vec3(proposed.x * MAX_REACH / length - current.x, requested.y, proposed.z * MAX_REACH / length - current.z);
    }

    /**
     * Cancels through the station so its own cleanup in end runs.
     */
    private static void release(LivingEntity p) {
        var station = ACTIVE.get(p);
        if (station != null) station.cancel();
        CONTACT.remove(p);
    }

    /**
     * Removing: every worn piece must be a valid part for its slot with the station slot empty,
     * and at least one piece worn. Dressing: all four worn slots empty and all four station parts
     * valid, then checked together by SuitParts.compatible.
     */
    private boolean canTransfer(ServerPlayer p, boolean removing) {
        var any = false;
        for (var slot = 0; slot < 4; slot++) {
            var worn = p.getItemBySlot(ExosuitStand.SLOTS[slot]);
            if (removing) {
                if (worn.isEmpty()) continue;
                any = true;
                if (!valid(worn, slot) || !parts.get(slot).isEmpty()) return false;
            } else if (!worn.isEmpty() || !valid(parts.get(slot), slot)) {
                return false;
            }
        }
        return removing ? any : SuitParts.compatible(parts);
    }

    public boolean transfer(ServerPlayer p) {
        return begin(p);
    }

    public boolean begin(ServerPlayer p) {
        // Requires a free station, no open screens on either side, no other station transfer or
        // fitting in progress, and the player standing exactly on top of this block.
        if (!usable(p) || viewers > 0 || p.containerMenu != p.inventoryMenu || DressingStation.transition(p) ||
                SuitWear.fitting(p) || !SuitWear.canEnter(p) || !p.blockPosition().below().equals(worldPosition) ||
                Math.abs(p.getY() - worldPosition.getY() - 1.0D) > 0.0625D) return false;
        var exiting = false;
        for (var slot = 0; slot < 4; slot++) {
            // A single valid worn part switches the transfer to removal.
            exiting |= valid(p.getItemBySlot(ExosuitStand.SLOTS[slot]), slot);
        }
        if (!canTransfer(p, exiting)) return false;
        removing = exiting;
        user = p;
        // Source stacks for this direction: worn items when removing, station parts when dressing.
        snapshot = new ArrayList<>();
        for (var slot = 0; slot < 4; slot++) {
            snapshot.add(exiting ? p.getItemBySlot(ExosuitStand.SLOTS[slot]) : parts.get(slot));
        }
        var duration = ExosuitTimings.duration(p, TICKS);
        deadline = level.getGameTime() + duration;
        yaw = p.getYRot();
        lastPosition = p.position();
        DressingMotion.begin(p, worldPosition, duration, exiting, yaw, snapshot);
        ACTIVE.put(p, this);
        // Recording this position stops contact from starting a second transfer once this one
        // ends.
        CONTACT.put(p, GlobalPos.of(p.level().dimension(), worldPosition));
        // Removing the suit also switches off its energy and stops powered flight.
        if (exiting) {
            SuitEnergy.deactivate(p);
            var flight = EntityFlightHandler.get(p);
            if ((Object) flight.getFlightType() instanceof PoweredFlightType) flight.forceStopFlight();
        }
        // Applied now and again on every tick until end.
        hold(p);
        setChanged();
        return true;
    }

    /**
     * Modifiers are added only when absent, so repeated calls do not stack; they give a flat -0.04
     * speed and then a -25% total multiplier.
     */
    private void hold(ServerPlayer p) {
        var speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (!speed.hasModifier(WALK_LOAD))
                speed.addTransientModifier(new AttributeModifier(WALK_LOAD, -0.04D, AttributeModifier.Operation.ADD_VALUE));
            if (!speed.hasModifier(WALK_PACE))
                speed.addTransientModifier(new AttributeModifier(WALK_PACE, -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        ControlRestraints.hold(p, this, 10);
        p.setSprinting(false);
        // Ends creative-style flying and syncs the change to the client.
        if (p.getAbilities().flying) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        var flight = EntityFlightHandler.get(p);
        if (flight.isFlying()) flight.forceStopFlight();
    }

    public void tick(ServerPlayer p) {
        // Ignores calls for any player but the one who started the transfer.
        if (user != p) return;
        // Leaving reach, opening a screen, jumping far or the slots no longer fitting all cancel.
        if (!accessible(p) || p.containerMenu != p.inventoryMenu ||
                lastPosition != null && p.position().distanceToSqr(lastPosition) > 16.0D ||
                !canTransfer(p, removing)) {
            cancel();
            return;
        }
        // Any slot whose stack differs from the snapshot cancels, so items cannot be swapped
        // mid-transfer.
        for (var slot = 0; slot < 4; slot++) {
            var current = removing ? p.getItemBySlot(ExosuitStand.SLOTS[slot]) : parts.get(slot);
            if (snapshot.get(slot) != current) {
                cancel();
                return;
            }
        }
        lastPosition = p.position();
        hold(p);
        // Restraint has been refreshed; nothing else happens until the deadline.
        if (level.getGameTime() < deadline) return;
        // Only non-empty worn slots are moved; canTransfer already ensured the matching station
        // slots are empty.
        if (removing) {
            for (var slot = 0; slot < 4; slot++) {
                var stack = p.getItemBySlot(ExosuitStand.SLOTS[slot]);
                if (stack.isEmpty()) continue;
                p.setItemSlot(ExosuitStand.SLOTS[slot], ItemStack.EMPTY);
                parts.set(slot, stack);
            }
        } else {
            // Copied first because parts.clear() empties the slots the worn stacks come from.
            var worn = new ArrayList<>(parts);
            parts.clear();
            // The slot-0 part is put on with MASK_OPEN set to false.
            worn.get(0).set(SuitParts.MASK_OPEN.get(), false);
            for (var slot = 0; slot < 4; slot++) {
                p.setItemSlot(ExosuitStand.SLOTS[slot], worn.get(slot));
            }
        }
        // Only dressing ends as completed, so removal goes through DressingMotion.clear like a
        // cancel.
        var completed = !removing;
        end(completed);
        SuitParts.observeHelmet(p);
        // Marks inventory and power data changed so the new equipment reaches the client.
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        PowerUtil.getPowerHandler(p).markDirty();
        setChanged();
    }

    public void cancel() {
        end(false);
    }

    /**
     * user is cleared before the cleanup, and ACTIVE.remove(p, this) leaves an entry mapped to
     * another station untouched; with no user only setChanged runs.
     */
    private void end(boolean completed) {
        var p = user;
        user = null;
        snapshot = List.of();
        if (p != null) {
            var speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.removeModifier(WALK_LOAD);
                speed.removeModifier(WALK_PACE);
            }
            ACTIVE.remove(p, this);
            if (completed) DressingMotion.completed(p);
            else DressingMotion.clear(p);
            ControlRestraints.release(p, this);
        }
        setChanged();
    }

    @Override
    public int getContainerSize() {
        return 4;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return parts.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return parts.get(slot);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Placement is refused while busy or for a part not valid in that slot.
        return !busy() && valid(stack, slot);
    }

    @Override
    public boolean stillValid(Player p) {
        // Client-side players are never ServerPlayer, so this is false there; on the server it
        // needs a free, reachable station.
        return p instanceof ServerPlayer s && usable(s);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Returns EMPTY without touching the slot while a transfer runs.
        if (busy()) return ItemStack.EMPTY;
        var result = ContainerHelper.removeItem(parts, slot, amount);
        setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (busy()) return ItemStack.EMPTY;
        var result = ContainerHelper.takeItem(parts, slot);
        setChanged();
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Ignored while busy; an empty stack clears the slot, a non-empty one must be valid for
        // it.
        if (busy() || !stack.isEmpty() && !valid(stack, slot)) return;
        parts.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        if (!busy()) {
            parts.clear();
            setChanged();
        }
    }

    @Override
    public void startOpen(Player p) {
        viewers++;
    }

    @Override
    public void stopOpen(Player p) {
        // Clamped so an unmatched stopOpen cannot make the count negative.
        viewers = Math.max(0, viewers - 1);
    }

    @Override
    public void relinquishTransportedResources() {
        // Cancels and discards the stored parts without dropping them.
        cancel();
        parts.clear();
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // OPTIONAL_CODEC keeps empty slots, so the saved list keeps its slot positions.
        output.store("parts", ItemStack.OPTIONAL_CODEC.listOf(), parts);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Any running transfer ends before new contents replace the slots.
        cancel();
        parts.clear();
        var loaded = input.read("parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Only the first four saved entries are used; a short or missing list leaves the rest
        // empty.
        for (var slot = 0; slot < Math.min(4, loaded.size()); slot++) {
            parts.set(slot, loaded.get(slot));
        }
    }

    @Override
    public void setRemoved() {
        // Cancels only on the server, where transfers run.
        if (level != null && !level.isClientSide()) cancel();
        super.setRemoved();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Parts are moved out and cleared before dropping, so the station holds nothing once the
        // items are in the world.
        cancel();
        var stored = new ArrayList<>(parts);
        parts.clear();
        if (level != null && !level.isClientSide()) {
            for (var stack : stored)
                Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.25D, pos.getZ() + 0.5D, stack);
        }
        super.preRemoveSideEffects(pos, state);
    }
}
