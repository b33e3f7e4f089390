/*
 * A mutable per-player record of hand state, synced to clients through STREAM_CODEC. Arrays of
 * length CAPACITY are indexed by extra-hand slots 0 and 1. Arrays of length 4 also cover the
 * vanilla hands, at MAIN (2) and OFF (3). The owner is held weakly, and getItem, setItem and
 * changed all go through it. On remote clients, getItem serves the encoded snapshots, which
 * refresh keeps as copies of what the server sees.
 */
package net.fenvilia.power.hand;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;

public final class HandState {
    public static final int CAPACITY = 2, MAIN = 2, OFF = 3;
    public static final int IDLE = 0;
    /**
     * The encoder and decoder must stay in the same field order. attempted, primaryAttempt,
     * mouseAttack, useStack, kinetic, blockedUntilRelease, weapons and owner are not carried, so a
     * decoded state keeps their defaults.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandState> STREAM_CODEC = StreamCodec.of((buffer, state) -> {
        for (int i = 0; i < CAPACITY; i++) { ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, state.snapshots[i]); buffer.writeByte(state.action[i]); buffer.writeLong(state.started[i]); buffer.writeLong(state.swung[i]); buffer.writeByte(state.previousAction[i]); buffer.writeLong(state.stopped[i]); }
        buffer.writeByte(state.nextWeapon); buffer.writeLong(state.offhandSwung);
        for (int i = 0; i < 4; i++) { buffer.writeBoolean(state.useActive[i]); buffer.writeInt(state.useRemaining[i]); buffer.writeLong(state.useStarted[i]); }
        // Each entry is written as a byte, and readByte is signed, so -1 survives the round trip
        // as -1.
        for (int source : state.supportHands) buffer.writeByte(source);
        for (long time : state.mined) buffer.writeLong(time);
        for (int i = 0; i < 4; i++) { buffer.writeBoolean(state.gunAiming[i]); buffer.writeLong(state.gunStarted[i]); }
    }, buffer -> {
        HandState state = new HandState();
        for (int i = 0; i < CAPACITY; i++) { state.snapshots[i] = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer); state.action[i] = buffer.readByte(); state.started[i] = buffer.readLong(); state.swung[i] = buffer.readLong(); state.previousAction[i] = buffer.readByte(); state.stopped[i] = buffer.readLong(); }
        state.nextWeapon = buffer.readByte(); state.offhandSwung = buffer.readLong();
        for (int i = 0; i < 4; i++) { state.useActive[i] = buffer.readBoolean(); state.useRemaining[i] = buffer.readInt(); state.useStarted[i] = buffer.readLong(); }
        for (int i = 0; i < 4; i++) state.supportHands[i] = buffer.readByte();
        for (int i = 0; i < 4; i++) state.mined[i] = buffer.readLong();
        for (int i = 0; i < 4; i++) { state.gunAiming[i] = buffer.readBoolean(); state.gunStarted[i] = buffer.readLong(); }
        return state;
    });

    public final int[] action = new int[CAPACITY], previousAction = new int[CAPACITY];
    public final long[] started = new long[CAPACITY], swung = new long[CAPACITY], stopped = new long[CAPACITY], attempted = new long[CAPACITY];
    /**
     * -10_000 marks a tick long past, so elapsed-time windows such as the 6-tick swing treat it as
     * expired.
     */
    public long primaryAttempt = -10_000L, mouseAttack = -10_000L;
    public long offhandSwung = -10_000L;
    public int nextWeapon;
    public final boolean[] useActive = new boolean[4];
    public final int[] useRemaining = new int[4];
    public final long[] useStarted = new long[4];
    public final ItemStack[] useStack = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    public final Object2LongMap<Entity>[] kinetic = new Object2LongMap[4];
    public boolean blockedUntilRelease;
    /**
     * Entry i holds the hand that supporter i has claimed, or -1. A hand is reserved when any
     * entry points at it.
     */
    public final int[] supportHands = {-1,-1,-1,-1};
    public boolean reserved(int hand) { return supportOwner(hand) >= 0; }
    /**
     * Returns the first index claiming hand, or -1 when none does.
     */
    public int supportOwner(int hand) { for (int i = 0; i < 4; i++) if (supportHands[i] == hand) return i; return -1; }
    public boolean hasSupport() { for (int hand : supportHands) if (hand >= 0) return true; return false; }
    public final boolean[] gunAiming = new boolean[4];
    public final long[] gunStarted = new long[4];
    public final HandWeapons.Runtime weapons = new HandWeapons.Runtime();
    public final long[] mined = {-10_000L, -10_000L, -10_000L, -10_000L};
    private final ItemStack[] snapshots = {ItemStack.EMPTY, ItemStack.EMPTY};
    private WeakReference<Player> owner = new WeakReference<>(null);

    public HandState() { Arrays.fill(swung, -10_000L); Arrays.fill(attempted, -10_000L); }

    public void owner(Player player) { if (owner.get() != player) owner = new WeakReference<>(player); }

    public int hotbarSlot(int hand) {
        Player player = owner.get();
        ExtraHandsAbility definition = player == null ? null : ExtraHands.definition(player);
        // Returns -1 when the owner is gone, has no definition, or hand is outside the defined
        // hands.
        return definition == null || hand < 0 || hand >= definition.hands.size() ? -1 : definition.hands.get(hand).hotbarSlot();
    }

    public ItemStack getItem(int hand) {
        Player player = owner.get(); int slot = hotbarSlot(hand);
        if (slot < 0) return ItemStack.EMPTY;
        // Clients cannot see other players' hotbars, so remote players are served the snapshot
        // decoded from the server.
        if (player.level().isClientSide() && !player.isLocalPlayer()) return snapshots[hand];
        // A hotbar slot that is currently selected counts as empty, so the stack in the vanilla
        // main hand is not also shown in an extra hand.
        if (player.getInventory().getSelectedSlot() == slot) return ItemStack.EMPTY;
        return player.getInventory().getItem(slot);
    }

    public void setItem(int hand, ItemStack stack) {
        // -2 is treated like OFF. Both go to the off hand, through the equipment bay when it is
        // ready, or otherwise to inventory slot 40, the vanilla off-hand slot.
        Player player = owner.get(); if (player != null && (hand == MAIN || hand == OFF || hand == -2)) {
            InteractionHand h = hand == MAIN ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            String side = EquipmentBay.side(player, h);
            if (EquipmentBay.ready(player, side)) EquipmentBay.set(player, side, stack);
            else player.getInventory().setItem(hand == MAIN ? player.getInventory().getSelectedSlot() : 40, stack);
            return;
        }
        // Extra-hand writes happen only on the server and are followed by a sync.
        int slot = hotbarSlot(hand); if (player != null && !player.level().isClientSide() && slot >= 0) { player.getInventory().setItem(slot, stack); changed(); }
    }

    /**
     * Returns early when the hand is already idle, so a repeated stop cannot overwrite
     * previousAction with IDLE and cut short the fade in HandPose.angle.
     */
    public void stop(int hand) { if (action[hand] == IDLE) return; previousAction[hand] = action[hand]; Player player = owner.get(); stopped[hand] = player == null ? 0L : player.level().getGameTime(); action[hand] = IDLE; }

    /**
     * Stores copies, so later changes to the live stack still show up as a mismatch. Returns true
     * when any snapshot changed.
     */
    public boolean refresh() { boolean dirty = false; for (int i = 0; i < CAPACITY; i++) { ItemStack stack = getItem(i); if (!ItemStack.matches(stack, snapshots[i])) { snapshots[i] = stack.copy(); dirty = true; } } return dirty; }
    public void changed() { Player player = owner.get(); if (player != null && !player.level().isClientSide()) { refresh(); player.syncData(ExtraHands.STATE); } }
}
