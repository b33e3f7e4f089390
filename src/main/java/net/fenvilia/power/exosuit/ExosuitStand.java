/*
 * Block entity for a four-slot stand that holds the head, chest, legs and feet parts of a
 * primitive exosuit, fits them onto a player standing at its center, or takes worn parts back off.
 * A server-side player tick listener starts a fitting when an eligible player stands on the anchor
 * stand's center. After that, each tick calls tick, which pins the player in place and, once the
 * deadline passes, moves the parts into the armor slots. While user is set, the container refuses
 * every edit, and cancel ends the session by releasing the restraints and the preview. Contents
 * reach clients through the update tag, and occupied is restored only on the client.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;

public final class ExosuitStand extends BlockEntity implements Container, WorldChanges.TransportStorage {
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExosuitStand>> TYPE = TYPES.register("exosuit_stand", () -> new BlockEntityType<>(ExosuitStand::new, FenviliaBlocks.EXOSUIT_STAND.get()));
    /**
     * Index i here matches parts index i and the part name that valid expects for slot i.
     */
    public static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Client-side hooks run on load and removal. They are no-ops unless replaced.
     */
    public static Consumer<ExosuitStand> clientLoaded = stand->{};
    public static Consumer<ExosuitStand> clientRemoved = stand->{};
    private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * The player reference is kept so that cancel can release restraints, while tick matches
     * players by the user UUID.
     */
    private ServerPlayer fittingPlayer;
    private UUID user;
    /**
     * The game time at which a fitting completes.
     */
    private long deadline;
    private boolean occupied;
    /**
     * Counts open menus, and begin refuses to start while any are open.
     */
    private int viewers;

    public ExosuitStand(BlockPos pos, BlockState state) {
        super(TYPE.get(), pos, state);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        StandMenu.register(bus);
        SuitWear.register(bus);
        DressingStation.register(bus);
        var events = NeoForge.EVENT_BUS;
        // An active session for this player takes priority. Otherwise the listener checks whether
        // the player may start a new fitting.
        events.addListener(PlayerTickEvent.Post.class, event -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            ExosuitStand stand = SuitWear.stand(player);
            if (stand != null) {
                stand.tick(player);
                return;
            }
            if (!SuitWear.canEnter(player) || player.isShiftKeyDown() || !player.isAlive() || player.containerMenu != player.inventoryMenu)
                return;
            BlockPos pos = player.blockPosition();
            BlockState state = player.level().getBlockState(pos);
            if (state.getBlock() instanceof ExosuitStandBlock) {
                // The player may stand on any block of the stand, so anchor locates the block that
                // holds the block entity.
                BlockEntity entity = player.level().getBlockEntity(ExosuitStandBlock.anchor(pos, state));
                // A squared distance below .2 is inside begin's .25 limit, so begin's own distance
                // check passes.
                if (entity instanceof ExosuitStand anchorStand && anchorStand.center().distanceToSqr(player.position()) < .2)
                    anchorStand.begin(player);
            }
        });
        // Cancelling on logout releases the restraints and frees the stand for others.
        events.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ExosuitStand stand = SuitWear.stand(player);
                if (stand != null) stand.cancel();
            }
        });
    }

    public Vec3 center() {
        // atBottomCenterOf adds .5 to x and z, and the extra .5 puts the center at (x+1, y, z+1),
        // the shared corner of worldPosition and its +x, +z neighbours.
        return Vec3.atBottomCenterOf(worldPosition).add(.5, 0, .5);
    }

    public boolean occupied() {
        return occupied;
    }

    public int remaining() {
        // Clamped to 0 once the deadline passes, and 0 when nobody is fitting.
        return user == null ? 0 : (int) Math.max(0, deadline - level.getGameTime());
    }

    public boolean usable(ServerPlayer player) {
        // A squared distance below 64 means within 8 blocks of the center.
        return !isRemoved() && user == null && player.isAlive() && player.level() == level && player.distanceToSqr(center()) < 64 && ExosuitStandBlock.complete(level, worldPosition) && !PreventActionsAbility.blocked(player);
    }

    public boolean hasWornParts(Player player) {
        for (int i = 0; i < 4; i++) if (valid(player.getItemBySlot(SLOTS[i]), i)) return true;
        return false;
    }

    /**
     * An empty stack has no suit data and is never valid. A stack must be a single item with the
     * primitive model, a part name matching the slot, and the item whose id is built from that
     * part name.
     */
    public static boolean valid(ItemStack stack, int slot) {
        SuitParts.Data d = stack.get(SuitParts.DATA.get());
        return stack.getCount() == 1 && d != null && d.model().equals(AssemblyDefinitions.PRIMITIVE) && d.part().equals(SuitParts.PARTS.get(slot)) && stack.is(AssemblyDefinitions.item("fenvilia:exosuit_" + d.part()));
    }

    public boolean begin(ServerPlayer player) {
        // Every stand slot must hold a valid part, and all four of the player's armor slots must
        // be empty, before any state changes.
        if (!SuitWear.canEnter(player) || !usable(player) || viewers > 0 || center().distanceToSqr(player.position()) > .25 || !SuitParts.compatible(parts)) return false;
        for (int i = 0; i < 4; i++) {
            if (!valid(parts.get(i), i) || !player.getItemBySlot(SLOTS[i]).isEmpty()) return false;
        }
        user = player.getUUID();
        fittingPlayer = player;
        // The deadline is the current game time plus the duration ExosuitTimings returns for this
        // player and a base of 1200.
        deadline = level.getGameTime() + ExosuitTimings.duration(player, 1200);
        occupied = true;
        SuitWear.preview(player, this, parts);
        Direction facing = getBlockState().getValue(ExosuitStandBlock.FACING);
        player.connection.teleport(center().x, center().y, center().z, facing.toYRot(), player.getXRot());
        hold(player);
        changed();
        return true;
    }

    private void hold(ServerPlayer player) {
        ControlRestraints.hold(player, this, 11);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        Vec3 center = center();
        // The player is re-teleported only after drifting more than 0.01 blocks (a squared
        // distance of 1e-4), which avoids sending a packet every tick.
        if (player.position().distanceToSqr(center) > 1.0e-4) player.connection.teleport(center.x, center.y, center.z, player.getYRot(), player.getXRot());
    }

    public void tick(ServerPlayer player) {
        if (user == null || !user.equals(player.getUUID())) return;
        // The 2-block tolerance (a squared distance of 4) is looser than hold's snapping.
        // Sneaking, opening a menu or breaking the multi-block aborts the fitting.
        if (isRemoved() || !player.isAlive() || player.level() != level || player.isShiftKeyDown() || !ExosuitStandBlock.complete(level, worldPosition) || player.position().distanceToSqr(center()) > 4 || player.containerMenu != player.inventoryMenu) {
            cancel();
            return;
        }
        // Anything appearing in an armor slot aborts the fitting, so the finished parts never
        // overwrite an item.
        for (EquipmentSlot slot : SLOTS)
            if (!player.getItemBySlot(slot).isEmpty()) {
                cancel();
                return;
            }
        hold(player);
        if (level.getGameTime() < deadline) return;
        // The parts are copied and the stand slots emptied before they are handed over, so the
        // stand and the player never hold the same stacks.
        ArrayList<ItemStack> owned = new ArrayList<>(parts);
        for (int i = 0; i < 4; i++) parts.set(i, ItemStack.EMPTY);
        cancel();
        for (int i = 0; i < 4; i++) player.setItemSlot(SLOTS[i], owned.get(i));
        player.inventoryMenu.broadcastChanges();
        changed();
    }

    public void cancel() {
        // user and the player are captured before they are cleared. Release and exit handling run
        // only on the server and only if a session existed, while changed always runs.
        UUID id = user;
        ServerPlayer player = fittingPlayer;
        fittingPlayer = null;
        user = null;
        occupied = false;
        if (level != null && !level.isClientSide() && id != null && player != null) {
            ControlRestraints.release(player, this);
            SuitWear.clearPreview(player);
            SuitWear.waitForExit(player, center());
        }
        changed();
    }

    /**
     * The first loop checks every worn slot, so either all worn parts move to the stand or none
     * do.
     */
    public boolean undress(ServerPlayer player) {
        if (!usable(player) || !hasWornParts(player)) return false;
        for (int i = 0; i < 4; i++) {
            ItemStack worn = player.getItemBySlot(SLOTS[i]);
            if (!worn.isEmpty() && (!valid(worn, i) || !parts.get(i).isEmpty())) return false;
        }
        for (int i = 0; i < 4; i++) {
            ItemStack worn = player.getItemBySlot(SLOTS[i]);
            if (!worn.isEmpty()) {
                player.setItemSlot(SLOTS[i], ItemStack.EMPTY);
                parts.set(i, worn);
            }
        }
        player.inventoryMenu.broadcastChanges();
        SuitWear.waitForExit(player, center());
        changed();
        return true;
    }

    public void changed() {
        setChanged();
        // Flag 2 sends the block update to clients, which then request the update packet.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    public int getContainerSize() {
        return 4;
    }

    public int getMaxStackSize() {
        return 1;
    }

    public boolean isEmpty() {
        return parts.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return parts.get(slot);
    }

    public ItemStack removeItem(int slot, int amount) {
        // Removal is blocked while a fitting is running.
        if (user != null) return ItemStack.EMPTY;
        ItemStack result = ContainerHelper.removeItem(parts, slot, amount);
        changed();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (user != null) return ItemStack.EMPTY;
        return ContainerHelper.takeItem(parts, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // An empty stack is still accepted so that a slot can be cleared, and an invalid stack is
        // ignored without any effect.
        if (user != null || !stack.isEmpty() && !valid(stack, slot)) return;
        parts.set(slot, stack);
        changed();
    }

    @Override
    public void clearContent() {
        if (user != null) return;
        parts.clear();
        changed();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return user == null && valid(stack, slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // Client-side players are never considered valid.
        return player instanceof ServerPlayer sp && usable(sp);
    }

    public void startOpen(Player player) {
        viewers++;
    }

    public void stopOpen(Player player) {
        // Floored at zero so that an unmatched stopOpen cannot make the count negative.
        viewers = Math.max(0, viewers - 1);
    }

    @Override
    public void relinquishTransportedResources() {
        // Unlike preRemoveSideEffects, this discards the contents without dropping them.
        cancel();
        parts.clear();
        changed();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // OPTIONAL_CODEC accepts empty stacks, so slot positions survive saving.
        output.store("parts", ItemStack.OPTIONAL_CODEC.listOf(), parts);
        output.putBoolean("occupied", occupied);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        parts.clear();
        List<ItemStack> saved = input.read("parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Entries beyond four are ignored, and any missing entries leave their slots empty.
        for (int i = 0; i < Math.min(4, saved.size()); i++) parts.set(i, saved.get(i));
        // Sessions are not saved, so on the server occupied always loads as false. Only clients
        // take the synced flag.
        occupied = level != null && level.isClientSide() && input.getBooleanOr("occupied", false);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The full save is used so that clients receive both the parts and occupied.
        return saveWithoutMetadata(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level.isClientSide()) clientLoaded.accept(this);
    }

    @Override
    public void setRemoved() {
        // The else binds to the inner if, so the client calls its hook while the server cancels
        // any fitting.
        if (level != null) if (level.isClientSide()) clientRemoved.accept(this);
        else cancel();
        super.setRemoved();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        cancel();
        ArrayList<ItemStack> owned = new ArrayList<>(parts);
        parts.clear();
        if (level != null && !level.isClientSide()) for (ItemStack part : owned)
            Containers.dropItemStack(level, pos.getX() + 1, pos.getY(), pos.getZ() + 1, part);
        super.preRemoveSideEffects(pos, state);
    }
}
