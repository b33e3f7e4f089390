/*
 * Block entity shared by ten research machines that turns one serum sample per requester into that
 * serum's vial item after a delay counted in overworld game ticks. Batches are keyed by a UUID
 * string, either a player's or an automation requester's. A start consumes one sample and sets a
 * deadline, and a collect or take after the deadline hands over the vial and leaves an idle batch
 * that may demand recalibration. Automation calls snapshot the batch map into a transaction
 * journal first, so an aborted transaction restores it. A server tick listener reaches loaded
 * server-side instances through a weak set to shift deadlines inside temporal fields.
 */
package net.fenvilia.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.spacetime.TemporalFields;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerUtil;

public final class SerumProcessor extends BlockEntity implements WorldChanges.TransportStorage {
    /**
     * Entries register under the "fenvilia" namespace; TYPE resolves only after register(bus) has
     * added this register to the mod bus.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SerumProcessor>> TYPE =
            TYPES.register("serum_processor", () -> new BlockEntityType<>(SerumProcessor::new,
                    FenviliaBlocks.POTION_RESEARCH_STATION.get(), FenviliaBlocks.SPECTRAL_ANALYZER.get(),
                    FenviliaBlocks.CENTRIFUGE.get(), FenviliaBlocks.BEACON_EXPOSURE_HOLDER.get(),
                    FenviliaBlocks.GENETIC_SEQUENCER.get(), FenviliaBlocks.CHEMICAL_REACTOR.get(),
                    FenviliaBlocks.MICROSCOPE.get(), FenviliaBlocks.SIGNAL_OSCILLOSCOPE.get(),
                    FenviliaBlocks.CHROMATOGRAPHY_STATION.get(), FenviliaBlocks.THERMAL_CHAMBER.get()));

    /**
     * While processing, sample holds the single consumed item and result the vial to hand out,
     * with started and deadline in overworld game ticks. A finished batch keeps empty stacks and
     * zero times, and only its recalibrate flag still matters.
     */
    public record Batch(
            String serum, ItemStack sample, ItemStack result, long started, long deadline, boolean recalibrate
    ) {
        /**
         * OPTIONAL_CODEC is used because finished batches store empty stacks.
         */
        static final Codec<Batch> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("serum").forGetter(Batch::serum),
                ItemStack.OPTIONAL_CODEC.fieldOf("sample").forGetter(Batch::sample),
                ItemStack.OPTIONAL_CODEC.fieldOf("result").forGetter(Batch::result),
                Codec.LONG.fieldOf("started").forGetter(Batch::started),
                Codec.LONG.fieldOf("deadline").forGetter(Batch::deadline),
                Codec.BOOL.fieldOf("recalibrate").forGetter(Batch::recalibrate)
        ).apply(i, Batch::new));

        public boolean processing() {
            return !sample.isEmpty();
        }
    }

    /**
     * Saved map from requester UUID string to that requester's batch.
     */
    private static final Codec<Map<String, Batch>> CODEC =
            Codec.unboundedMap(Codec.STRING, Batch.CODEC);
    /**
     * Weak keys let instances that never reach setRemoved be collected without being held here.
     */
    private static final Set<SerumProcessor> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances are tracked, so the tick listener never touches client
        // copies.
        if (level != null && !level.isClientSide()) LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    private final Map<String, Batch> batches = new HashMap<>();
    /**
     * A shallow copy of the map is enough for a snapshot because Batch records are immutable.
     * Reverting replaces the map's contents, and the block is marked dirty only once the outermost
     * transaction commits.
     */
    private final SnapshotJournal<Map<String, Batch>> automationJournal = new SnapshotJournal<>() {
        @Override
        protected Map<String, Batch> createSnapshot() {
            return new HashMap<>(batches);
        }

        @Override
        protected void revertToSnapshot(Map<String, Batch> saved) {
            batches.clear();
            batches.putAll(saved);
        }

        @Override
        protected void onRootCommit(Map<String, Batch> previous) {
            setChanged();
        }
    };

    /**
     * Null when this requester has never started a batch here.
     */
    public Batch automationBatch(UUID requester) {
        return batches.get(requester.toString());
    }

    /**
     * Automation cannot calibrate, so any pending recalibration blocks it. The snapshot is taken
     * after every check and before beginBatch mutates the map, so an abort undoes the new batch.
     */
    public boolean automationStart(
            UUID requester, RegistryEntries.Serum serum, ItemStack sample, boolean aptitude, TransactionContext transaction
    ) {
        if (isRemoved() || !(level instanceof ServerLevel server) || !PhysicalResearch.matchesSample(sample, serum)) {
            return false;
        }
        Batch old = automationBatch(requester);
        if (old != null && (old.processing() || old.recalibrate())) return false;
        if (serum.research().mode() == SerumResearch.Mode.BEACON && !new BeaconProbe().active(server, worldPosition)) {
            return false;
        }
        automationJournal.updateSnapshots(transaction);
        return beginBatch(requester.toString(), serum, sample, aptitude, server);
    }

    /**
     * A deadline equal to the current tick counts as ready. An unknown serum or an inactive beacon
     * returns EMPTY and leaves the batch running.
     */
    public ItemStack automationTake(UUID requester, TransactionContext transaction) {
        if (isRemoved() || !(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        Batch batch = automationBatch(requester);
        if (batch == null || !batch.processing() || batch.deadline() > now()) return ItemStack.EMPTY;
        RegistryEntries.Serum serum = FenviliaRegistries.SERUMS.byId(batch.serum()).orElse(null);
        if (serum == null || (serum.research().mode() == SerumResearch.Mode.BEACON
                && !new BeaconProbe().active(server, worldPosition))) {
            return ItemStack.EMPTY;
        }
        automationJournal.updateSnapshots(transaction);
        return finishBatch(requester.toString(), batch, serum, server, server.getRandom());
    }

    /**
     * The vial ID must parse and name a registered item before anything is consumed. The caller's
     * stack then loses one item, whose copy is stored.
     */
    private boolean beginBatch(
            String requester, RegistryEntries.Serum serum, ItemStack sample, boolean aptitude, ServerLevel server
    ) {
        Identifier item = Identifier.tryParse(serum.vialItem());
        if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return false;
        long started = now();
        ItemStack stored = sample.copyWithCount(1);
        sample.shrink(1);
        batches.put(requester, new Batch(serum.id(), stored, new ItemStack(BuiltInRegistries.ITEM.getValue(item)),
                started, started + processingTicks(server, aptitude), false));
        setChanged();
        return true;
    }

    /**
     * The recalibration roll is a percentage: with the rule at 25, a roll of 0.2 gives 20 < 25 and
     * sets the flag; 0 never sets it and 100 always does. Only minigame serums roll at all.
     */
    private ItemStack finishBatch(
            String requester, Batch batch, RegistryEntries.Serum serum, ServerLevel server, RandomSource random
    ) {
        boolean recalibrate = serum.research().mode() == SerumResearch.Mode.MINIGAME
                && random.nextDouble() * 100 < server.getGameRules().get(PowerRules.MACHINE_RECALIBRATION_CHANCE.get());
        batches.put(requester, new Batch(batch.serum(), ItemStack.EMPTY, ItemStack.EMPTY, 0, 0, recalibrate));
        setChanged();
        return batch.result().copy();
    }
    public SerumProcessor(BlockPos pos, BlockState blockState) {
        super(TYPE.get(), pos, blockState);
    }

    /**
     * Must be called with the mod bus during setup. The tick listener is added to the global
     * NeoForge bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // Temporal fields shift running batches' deadlines by the local work rate each tick
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (!TemporalFields.hasFields()) return;
            // Iterates over a copy so that changes to the weak set cannot disturb the loop.
            for (SerumProcessor machine : List.copyOf(LOADED)) {
                // Skips machines on another server, removed ones and ones whose chunk is not
                // loaded.
                if (machine.level == null || machine.level.getServer() != event.getServer()
                        || machine.isRemoved() || !machine.level.hasChunkAt(machine.worldPosition)) continue;
                // A work rate of 1 leaves batches alone. A rate of 3 gives delta 2, so both times
                // move 2 ticks earlier and a batch advances 3 ticks per tick. A rate of 0 gives
                // -1, which pushes the deadline back by the tick that just passed and freezes the
                // batch.
                int delta = TemporalFields.workRate(machine.level, machine.worldPosition) - 1;
                if (delta == 0) continue;
                long now = machine.now();
                // A one-element array lets the lambda report a change, since captured locals must
                // be effectively final.
                boolean[] changed = {false};
                machine.batches.replaceAll((key, b) -> {
                    // Idle batches and batches already past their deadline are left as they are.
                    if (!b.processing() || b.deadline() < now) return b;
                    changed[0] = true;
                    return new Batch(b.serum(), b.sample(), b.result(),
                            b.started() - delta, b.deadline() - delta, b.recalibrate());
                });
                if (changed[0]) machine.setChanged();
            }
        });
    }

    public Batch batch(ServerPlayer player) {
        return batches.get(player.getUUID().toString());
    }

    /**
     * Drops every batch, including samples still processing, without spawning items.
     */
    @Override
    public void relinquishTransportedResources() {
        batches.clear();
        setChanged();
    }

    /**
     * Using overworld time gives every dimension one shared clock. Requires a level that has a
     * server.
     */
    private long now() {
        return level.getServer().overworld().getGameTime();
    }

    /**
     * Ticks left, clamped to int range; 0 means there is no batch, it is idle, or it is ready.
     */
    public int remaining(ServerPlayer player) {
        Batch b = batch(player);
        return b == null || !b.processing() ? 0
                : Math.clamp(b.deadline() - now(), 0, Integer.MAX_VALUE);
    }

    public boolean needsCalibration(ServerPlayer player) {
        Batch b = batch(player);
        return b != null && b.recalibrate();
    }

    /**
     * Unlike automation, a player must have the serum unlocked even when research is not required,
     * must pass canSynthesize, and can clear a pending recalibration only by passing calibrated.
     * Owning the biological aptitude power shortens processing.
     */
    public boolean start(ServerPlayer player, RegistryEntries.Serum serum, ItemStack sample, boolean calibrated) {
        if (isRemoved() || !(level instanceof ServerLevel server) || player.level() != level
                || !ResearchService.progress(player).unlocked().contains(serum.id())
                || !ResearchService.canSynthesize(player, serum.id())
                || !PhysicalResearch.matchesSample(sample, serum)) return false;
        Batch old = batch(player);
        if (old != null && (old.processing() || old.recalibrate() && !calibrated)) return false;
        Identifier item = Identifier.tryParse(serum.vialItem());
        if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return false;
        if (serum.research().mode() == SerumResearch.Mode.BEACON && !new BeaconProbe().active(server, worldPosition)) {
            return false;
        }
        EntityPowerHandler powers = PowerUtil.getPowerHandler(player);
        boolean aptitude = powers != null && powers.getPowerInstance(
                Identifier.parse("fenvilia:special_power/biological_aptitude")) != null;
        return beginBatch(player.getUUID().toString(), serum, sample, aptitude, server);
    }

    public boolean collect(ServerPlayer player) {
        if (isRemoved() || !(level instanceof ServerLevel server) || player.level() != level) return false;
        Batch b = batch(player);
        // remaining is 0 both when the batch is ready and when it is idle, so processing is
        // checked first.
        if (b == null || !b.processing() || remaining(player) > 0) return false;
        RegistryEntries.Serum serum = FenviliaRegistries.SERUMS.byId(b.serum()).orElse(null);
        if (serum == null || (serum.research().mode() == SerumResearch.Mode.BEACON
                && !new BeaconProbe().active(server, worldPosition))) return false;
        // placeItemBackInInventory puts the vial in the player's inventory, with any overflow
        // handled by that vanilla method.
        player.getInventory().placeItemBackInInventory(
                finishBatch(player.getUUID().toString(), b, serum, server, player.getRandom()));
        return true;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first keeps batches that are absent from the saved data from surviving a
        // reload.
        batches.clear();
        batches.putAll(input.read("batches", CODEC).orElse(Map.of()));
    }

    /**
     * The rule gives seconds, converted at 20 ticks per second, and aptitude divides by 10 with
     * truncation: 45 s gives 900 ticks, or 90 with aptitude.
     */
    public static long processingTicks(ServerLevel level, boolean biologicalAptitude) {
        long ticks = level.getGameRules().get(PowerRules.MACHINE_PROCESSING_SECONDS.get()) * 20L;
        return biologicalAptitude ? ticks / 10 : ticks;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("batches", CODEC, batches);
    }

    /**
     * Only running batches drop anything, and what drops is the input sample, not the unfinished
     * vial. Each drop lands at the block's centre.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            for (Batch b : batches.values()) {
                if (b.processing()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, b.sample().copy());
                }
            }
        }
        batches.clear();
        super.preRemoveSideEffects(pos, state);
    }
}
