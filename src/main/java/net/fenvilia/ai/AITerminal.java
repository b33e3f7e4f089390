/*
 * Holds the block entity for an AI terminal: one chip slot, a production id, an EMP lockout
 * deadline and a workspace size, all saved to disk and sent whole to clients. Any edit to the slot
 * or the workspace goes through changed(), which on the server refreshes production and the
 * storage index and then pushes a block update. Access checks combine distance or a remote link,
 * EMP state, chip permissions from AIAccess and the player's device blocking. Load and removal
 * hooks register and unregister the terminal with AIStorageIndex, AITerminalProduction and the
 * client presentation callbacks.
 */
package net.fenvilia.ai;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;

/**
 * Also serves as transport storage, so a moved terminal can give up its chip and identity through
 * relinquishTransportedResources.
 */
public final class AITerminal extends BlockEntity implements WorldChanges.TransportStorage {
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AITerminal>> TYPE = TYPES.register(
            "ai_terminal", () -> new BlockEntityType<>(AITerminal::new, FenviliaBlocks.AI_TERMINAL.get()));
    /**
     * The override routes every slot edit, such as putting in or taking out a chip, through
     * changed(), so the index and production state follow the current chip.
     */
    public final SimpleContainer slot = new SimpleContainer(1) {
        @Override
        public void setChanged() { super.setChanged(); changed(); }
    };
    /**
     * empUntil is an absolute game time; 0 means no lockout.
     */
    private UUID productionId = UUID.randomUUID(); private long empUntil; private AIWorkspace workspace = AIWorkspace.DEFAULT;
    public final AIStorageIndex index = new AIStorageIndex(this);
    public UUID productionId() { return productionId; }
    /**
     * Reports false while the terminal has no level.
     */
    public boolean empBlocked() { return level != null && level.getGameTime() < empUntil; }
    /**
     * Math.max keeps a shorter pulse from cutting an existing lockout short: with empUntil 1200,
     * time 1000 and 100 ticks, the deadline stays 1200. Flag 2 sends the new deadline to clients.
     */
    public void emp(int ticks) { if (level == null) return; empUntil = Math.max(empUntil, level.getGameTime() + ticks); setChanged(); if (!level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }
    public AITerminal(BlockPos pos, BlockState state) { super(TYPE.get(), pos, state); }
    /**
     * Must run on the mod event bus during setup, because it also registers the menu, access,
     * network, production and conversation systems.
     */
    public static void register(IEventBus bus) { TYPES.register(bus); TerminalMenu.register(bus); AIAccess.register(bus); AITerminalNetwork.register(bus); AIStorageIndex.register(); AIConversations.register(); AITerminalProduction.register(bus); }
    public ItemStack chip() { return slot.getItem(0); }
    public AIWorkspace workspace() { return workspace; }
    /**
     * Only the server can answer; on a client this always returns false.
     */
    public boolean allowed(Player p) { return level instanceof ServerLevel s && AIAccess.allowed(s, chip(), p.getUUID()); }
    /**
     * 256 is 16 squared, so a player counts as present within 16 blocks of the block centre in the
     * same level.
     */
    public boolean localContact(Player p) { return !empBlocked() && !isRemoved() && p.level() == level && p.isAlive() && p.distanceToSqr(worldPosition.getCenter()) <= 256 && allowed(p) && !ElectromagneticPulse.blocksDevices(p); }
    /**
     * The remote branch repeats every local check except distance and replaces it with an active
     * AIRemote link to this terminal.
     */
    public boolean contact(Player p) { return localContact(p) || !empBlocked() && !isRemoved() && p.isAlive() && p.level() == level && allowed(p) && !ElectromagneticPulse.blocksDevices(p) && AIRemote.connected(p, this); }
    /**
     * Only the chip's owner, while in contact, may resize the workspace.
     */
    public boolean configure(ServerPlayer p, AIWorkspace next) { if (!contact(p) || !AIComponents.ownedBy(chip(), p.getUUID())) return false; workspace = next; changed(); return true; }
    /**
     * On the server, the old production identity is dropped and re-registered and the index is
     * rebuilt from scratch. A client only re-renders.
     */
    private void changed() { setChanged(); if (level instanceof ServerLevel) { AITerminalProduction.identityChanged(this); AITerminalProduction.loaded(this); index.reset(); AIStorageIndex.activate(this); level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); } else if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }
    @Override public void onLoad() { super.onLoad(); if (level != null && level.isClientSide()) AIPresentation.clientLoaded.accept(this); if (level instanceof ServerLevel) { AIStorageIndex.activate(this); AITerminalProduction.loaded(this); } }
    @Override public void setRemoved() { if (level != null && level.isClientSide()) AIPresentation.clientRemoved.accept(this); AIStorageIndex.remove(this); AITerminalProduction.unloaded(this); super.setRemoved(); }
    @Override protected void saveAdditional(ValueOutput out) { super.saveAdditional(out); out.store("production_id", UUIDUtil.CODEC, productionId); out.putLong("emp_until", empUntil); out.store("chip", ItemStack.OPTIONAL_CODEC, chip()); out.store("workspace", AIWorkspace.CODEC, workspace); }
    @Override protected void loadAdditional(ValueInput in) { super.loadAdditional(in); productionId = in.read("production_id", UUIDUtil.CODEC).orElseGet(UUID::randomUUID); empUntil = in.getLongOr("emp_until", 0); slot.setItem(0, in.read("chip", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY)); workspace = in.read("workspace", AIWorkspace.CODEC).orElse(AIWorkspace.DEFAULT); index.reset(); }
    /**
     * Sends the full saved state, so clients can evaluate empBlocked and see the chip and
     * workspace.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * The chip is dropped as a copy and the slot is then cleared, so the item is not also kept
     * inside the entity.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) { AITerminalProduction.removed(this); if (level != null && !level.isClientSide() && !chip().isEmpty()) { Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, chip().copy()); slot.clearContent(); } super.preRemoveSideEffects(pos, state); }
    /**
     * A fresh productionId makes the moved terminal a new production identity, separate from the
     * one just removed.
     */
    @Override public void relinquishTransportedResources() { AITerminalProduction.removed(this); productionId = UUID.randomUUID(); slot.clearContent(); setChanged(); }
}
