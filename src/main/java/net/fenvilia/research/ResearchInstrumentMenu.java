/*
 * Server-authoritative menu shared by nine research instruments: it holds one sample slot and the
 * player's inventory, and it chooses its behaviour from the instrument ordinal `kind`. On the
 * server, the constructor collects the eligible serums, builds the puzzle for the instrument and
 * freezes its state into an `InstrumentPage`. That page is pushed to the client, which only stores
 * it and uses it to show or hide slots and to check vials. Button clicks reach `clickMenuButton`,
 * which changes the selection, tab or puzzle, or starts or collects a `SerumProcessor` batch, and
 * then resends the page. The beacon holder (`kind` 2) has no puzzle: it joins the static
 * `EXPOSURES` set, and a server tick listener advances its exposure every 20 game ticks until the
 * serum's exposure length is reached.
 */
package net.fenvilia.research;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.registry.FenviliaBlocks;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.research.puzzle.CentrifugePuzzle;
import net.fenvilia.research.puzzle.ChromatographyPuzzle;
import net.fenvilia.research.puzzle.MicroscopePuzzle;
import net.fenvilia.research.puzzle.ObservationPuzzle;
import net.fenvilia.research.puzzle.OscilloscopePuzzle;
import net.fenvilia.research.puzzle.ReactorPuzzle;
import net.fenvilia.research.puzzle.SequencerPuzzle;
import net.fenvilia.research.puzzle.SpectralPuzzle;
import net.fenvilia.research.puzzle.ThermalPuzzle;

/** Authoritative server interface for all nine research instruments. */
public final class ResearchInstrumentMenu extends AbstractContainerMenu {
    /**
     * Deferred register for the `fenvilia` namespace; it only takes effect once `register(bus)`
     * attaches it to the mod bus.
     */
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    /**
     * The client factory decodes an `InstrumentPage` from the menu-opening buffer, so a client
     * menu takes its `kind` and first page from that snapshot rather than from a block lookup.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ResearchInstrumentMenu>> TYPE =
            TYPES.register("research_instrument", () -> IMenuTypeExtension.create((id, inventory, buffer) ->
                    new ResearchInstrumentMenu(id, inventory, InstrumentPage.read(buffer))));
    /**
     * Static set shared by every server menu. Menus are added when a beacon exposure starts and
     * removed by `cancelExposure`; the set is cleared when the server stops and walked on each
     * server tick.
     */
    private static final Set<ResearchInstrumentMenu> EXPOSURES = new HashSet<>();
    private final Player owner;
    private final Level level;
    private final ContainerLevelAccess access;
    private final BlockPos position;
    /**
     * Instrument ordinal 0 to 8; the constructor rejects any other value through `id(kind)`.
     */
    public final int kind;
    /**
     * Single-slot sample container; every change to its contents is routed into `changedSample`,
     * which resets progress unless the menu is making the change itself.
     */
    public final SimpleContainer input = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            changedSample();
        }
    };

    /**
     * Serums this player may research here; empty on the client and when nothing is eligible.
     * `selected` indexes into it modulo its size.
     */
    private List<RegistryEntries.Serum> families = List.of();
    /**
     * Last snapshot; the server replaces it on every `send`, and the client replaces it whenever a
     * matching payload arrives.
     */
    private InstrumentPage page;
    private int selected;
    /**
     * Tab index 0 to 2, set by buttons 10 to 12; the sample and inventory slots are active only on
     * tab 0.
     */
    private int tab;
    /**
     * Beacon exposure ticks gathered so far; every other path resets it to 0.
     */
    private int progress;
    /**
     * Free text shown only when no processing state takes priority in `snapshot`.
     */
    private String status = "Insert the preceding serum vial.";

    /**
     * After `newPuzzle`, at most one of these three fields is non-null: spectral for `kind` 0,
     * centrifuge for 1, observation for 3 to 8, and none for 2.
     */
    private SpectralPuzzle spectral;
    private CentrifugePuzzle centrifuge;
    private ObservationPuzzle observation;
    private final BeaconProbe beacon = new BeaconProbe();
    /**
     * `closed` is set once in `removed`. `mutating` mutes `changedSample` while the menu alters
     * the vial itself. `exposing` and `lastExposureTick` drive the beacon timer.
     */
    private boolean closed;
    private boolean mutating;
    private boolean exposing;
    private long lastExposureTick;

    /** @return the stable research puzzle ID for this block ordinal */
    public static String id(int kind) {
        // Maps an ordinal to its puzzle ID; the constructor compares this result with the player's
        // assigned game when filtering serums.
        return switch (kind) {
            case 0 -> "spectral_analyzer";
            case 1 -> "centrifuge";
            case 2 -> "beacon_exposure_holder";
            case 3 -> "genetic_sequencer";
            case 4 -> "chemical_reactor";
            case 5 -> "microscope";
            case 6 -> "signal_oscilloscope";
            case 7 -> "chromatography_station";
            case 8 -> "thermal_chamber";
            default -> throw new IllegalArgumentException("Invalid research instrument");
        };
    }

    /** @return the block matching instrument ordinal */
    public static Block block(int kind) {
        // Block that `stillValid` requires at the menu position for this ordinal.
        return switch (kind) {
            case 0 -> FenviliaBlocks.SPECTRAL_ANALYZER.get();
            case 1 -> FenviliaBlocks.CENTRIFUGE.get();
            case 2 -> FenviliaBlocks.BEACON_EXPOSURE_HOLDER.get();
            case 3 -> FenviliaBlocks.GENETIC_SEQUENCER.get();
            case 4 -> FenviliaBlocks.CHEMICAL_REACTOR.get();
            case 5 -> FenviliaBlocks.MICROSCOPE.get();
            case 6 -> FenviliaBlocks.SIGNAL_OSCILLOSCOPE.get();
            case 7 -> FenviliaBlocks.CHROMATOGRAPHY_STATION.get();
            case 8 -> FenviliaBlocks.THERMAL_CHAMBER.get();
            default -> throw new IllegalArgumentException("Invalid research instrument");
        };
    }

    /** @return the number of authoritative beacon exposures currently being processed */
    public static int activeExposures() {
        // Counts the menus in `EXPOSURES`, that is, beacon exposures still registered for ticking.
        return EXPOSURES.size();
    }

    /** @return true while this instrument owns an authoritative beacon exposure session */
    public boolean isExposing() {
        return exposing;
    }

    /** Registers the menu, the server-to-client page payload and the listeners that close open instruments. */
    public static void register(IEventBus bus) {
        // The menu type must be registered with the mod bus before any menu is built, because the
        // constructor calls `TYPE.get()`.
        TYPES.register(bus);
        bus.addListener((RegisterPayloadHandlersEvent event) -> event
                .registrar("2")
                .playToClient(
                        InstrumentPage.TYPE,
                        InstrumentPage.CODEC,
                        (page, context) -> context.enqueueWork(() -> {
                            // Runs on the main thread through `enqueueWork`; the page is applied
                            // only if the player's open menu is an instrument with the same
                            // container ID, so a page for a menu already closed or replaced is
                            // dropped.
                            AbstractContainerMenu current = context.player().containerMenu;
                            if (current instanceof ResearchInstrumentMenu instrument
                                    && instrument.containerId == page.container()) {
                                instrument.page = page;
                            }
                        })));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (EXPOSURES.isEmpty()) {
                return;
            }
            // Iterates over a copy because `exposureTick` can call `cancelExposure`, which removes
            // the menu from the live set during the loop.
            for (ResearchInstrumentMenu instrument : List.copyOf(EXPOSURES)) {
                instrument.exposureTick();
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            // Closing the menu on death runs `removed`, which stops any exposure and hands the
            // vial back before the player's inventory is dropped.
            if (event.getEntity() instanceof ServerPlayer player
                    && player.containerMenu instanceof ResearchInstrumentMenu) {
                player.closeContainer();
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && player.containerMenu instanceof ResearchInstrumentMenu) {
                player.closeContainer();
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            // Closes every open instrument so each one cancels its exposure and returns its vial;
            // clearing the set afterwards catches anything left over.
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                if (player.containerMenu instanceof ResearchInstrumentMenu) {
                    player.closeContainer();
                }
            }
            EXPOSURES.clear();
        });
    }

    /** Server constructor. */
    public ResearchInstrumentMenu(int id, Inventory inventory, int kind, ContainerLevelAccess access) {
        // Server menus start with no snapshot; the full constructor builds the first page after
        // the puzzle exists.
        this(id, inventory, kind, access, null);
    }

    /** Client constructor. */
    private ResearchInstrumentMenu(int id, Inventory inventory, InstrumentPage snapshot) {
        // The client uses `ContainerLevelAccess.NULL`, so its position becomes `BlockPos.ZERO` and
        // `processor()` always returns null there.
        this(id, inventory, snapshot.kind(), ContainerLevelAccess.NULL, snapshot);
    }

    private ResearchInstrumentMenu(
            int id, Inventory inventory, int kind, ContainerLevelAccess access, InstrumentPage snapshot) {
        super(TYPE.get(), id);
        // Called only for validation: an ordinal outside 0 to 8 throws `IllegalArgumentException`
        // before any field is set.
        id(kind);
        this.kind = kind;
        this.owner = inventory.player;
        this.level = owner.level();
        this.access = access;
        // Immutable copy of the block position, or `BlockPos.ZERO` when the access has no level.
        this.position = access.evaluate((lvl, pos) -> pos.immutable(), BlockPos.ZERO);
        this.page = snapshot;

        // Sample slot. The server checks a stack against the current serum through
        // `PhysicalResearch`; the client compares the item's registry key with the vial ID in the
        // page and refuses everything while no page exists.
        addSlot(new Slot(input, 0, 286, 80) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (owner instanceof ServerPlayer) {
                    return current() != null && PhysicalResearch.matchesSample(stack, current());
                }
                return page != null && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(page.sample());
            }

            @Override
            public int getMaxStackSize() {
                // Only one vial can sit in the slot, so a batch or completion works on a single
                // item.
                return 1;
            }

            @Override
            public boolean isActive() {
                return page == null || page.tab() == 0;
            }
        });
        // Adds the main inventory (inventory indices 9 to 35) and then the hotbar (0 to 8). They
        // become menu slots 1 to 27 and 28 to 36, after the sample slot at index 0 that
        // `quickMoveStack` depends on.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addInventorySlot(inventory, column + (row + 1) * 9, 79 + column * 18, 137 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            addInventorySlot(inventory, column, 79 + column * 18, 195);
        }
        if (owner instanceof ServerPlayer server) {
            // The beacon holder lists every beacon-mode serum; other instruments list the
            // minigame serums whose prerequisites are met and that are assigned to them.
            families = FenviliaRegistries.SERUMS.entries().values().stream()
                    .filter(serum -> kind == 2
                            ? serum.research().mode() == SerumResearch.Mode.BEACON
                            : serum.research().mode() == SerumResearch.Mode.MINIGAME
                                    && ResearchService.prerequisitesMet(server, serum.id())
                                    && ResearchService.assignedGame(server, serum.id()).equals(id(kind)))
                    .toList();
            // Starts on the first serum the player has not unlocked yet; if every serum is
            // unlocked, `selected` stays 0.
            for (int i = 0; i < families.size(); i++) {
                if (!ResearchService.progress(server).unlocked().contains(families.get(i).id())) {
                    selected = i;
                    break;
                }
            }
            // Reopen this player's active batch on its original serum.
            SerumProcessor machine = processor();
            SerumProcessor.Batch active = machine == null ? null : machine.batch(server);
            // A running batch wins over the first-locked choice, so reopening the instrument shows
            // the serum being processed.
            if (active != null && active.processing()) {
                for (int i = 0; i < families.size(); i++) {
                    if (families.get(i).id().equals(active.serum())) {
                        selected = i;
                        break;
                    }
                }
            }
            // The puzzle must exist before `snapshot`, which reads the puzzle views into the first
            // page.
            newPuzzle();
            page = snapshot();
        }
    }

    /**
     * Inventory slot that, like the sample slot, is hidden and inactive on tabs other than 0.
     */
    private void addInventorySlot(Inventory inventory, int index, int x, int y) {
        addSlot(new Slot(inventory, index, x, y) {
            @Override
            public boolean isActive() {
                return page == null || page.tab() == 0;
            }
        });
    }

    public InstrumentPage page() {
        return page;
    }

    public RegistryEntries.Serum current() {
        // `floorMod` keeps the index inside the list even when `selected` is negative or too
        // large; for example, `selected` -1 with three serums gives index 2.
        return families.isEmpty() ? null : families.get(Math.floorMod(selected, families.size()));
    }

    /**
     * Returns the processing block entity only when its chunk is loaded and it is a
     * `SerumProcessor`; otherwise, and always on the client, it returns null.
     */
    private SerumProcessor processor() {
        return access.evaluate(
                        (lvl, pos) -> lvl.hasChunkAt(pos)
                                ? lvl.getBlockEntity(pos) instanceof SerumProcessor machine
                                                ? Optional.of(machine)
                                                : Optional.<SerumProcessor>empty()
                                : Optional.<SerumProcessor>empty(),
                        Optional.<SerumProcessor>empty())
                .orElse(null);
    }

    /**
     * Processing codes: 0 means nothing to show, 1 means the formula is discovered and calibrated,
     * 2 means discovered but needing recalibration, 3 means a batch is running, and 4 means a
     * batch is finished and waiting to be collected. An active batch is checked first, so codes 3
     * and 4 apply whatever serum is selected; the client reads the code from its page.
     */
    private int processing() {
        if (owner instanceof ServerPlayer server) {
            SerumProcessor machine = processor();
            if (machine == null) {
                return 0;
            }
            SerumProcessor.Batch active = machine.batch(server);
            if (active != null && active.processing()) {
                return machine.remaining(server) > 0 ? 3 : 4;
            }
            if (current() != null
                    && ResearchService.progress(server).unlocked().contains(current().id())) {
                return machine.needsCalibration(server) ? 2 : 1;
            }
            return 0;
        }
        return page == null ? 0 : page.processing();
    }

    /** Resends the page once per second while a batch is processing or awaiting collection. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Sends only on game ticks that are multiples of 20, and only for codes 3 and 4, so the
        // countdown refreshes about once a second without flooding packets.
        if (owner instanceof ServerPlayer
                && level.getGameTime() % 20L == 0L
                && processing() >= 3) {
            send();
        }
    }

    private void newPuzzle() {
        // Every puzzle change first drops any beacon exposure and progress, so switching serum
        // never carries progress over.
        cancelExposure();
        progress = 0;
        status = "Insert the preceding serum vial.";
        if (owner instanceof ServerPlayer server) {
            RegistryEntries.Serum current = current();
            if (current == null) {
                spectral = null;
                centrifuge = null;
                observation = null;
                return;
            }
            // A discovered formula gets one of two status texts: a recalibration prompt when the
            // processor needs calibration, otherwise a notice to pick another serum.
            if (ResearchService.progress(server).unlocked().contains(current.id())) {
                status = processor() != null && processor().needsCalibration(server)
                        ? "Insert a vial and solve the new experiment."
                        : "This formula is already discovered. Select another eligible stage.";
            }
            // Each puzzle gets its own generator seeded from the server random, so reopening or
            // switching serum gives a new layout.
            Random random = new Random(server.getRandom().nextLong());
            spectral = kind == 0 ? new SpectralPuzzle(random) : null;
            centrifuge = kind == 1 ? new CentrifugePuzzle(random) : null;
            observation = switch (kind) {
                case 3 -> new SequencerPuzzle(random);
                case 4 -> new ReactorPuzzle(random);
                case 5 -> new MicroscopePuzzle(random);
                case 6 -> new OscilloscopePuzzle(random);
                case 7 -> new ChromatographyPuzzle(random);
                case 8 -> new ThermalPuzzle(random);
                default -> null;
            };
        }
    }

    /**
     * Flattens the active puzzle into four generic lists (labels, tokens, values, plots); the
     * order of appends is the layout the client must decode for each kind. For spectral, `values`
     * holds the weights followed by shift, gain and residual, and `plots` holds observed,
     * calibration reference, calibration observed, then the references.
     */
    private InstrumentPage snapshot() {
        List<String> labels = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        List<List<Integer>> plots = new ArrayList<>();
        if (spectral != null) {
            SpectralPuzzle.View view = spectral.view();
            labels.addAll(view.names());
            values.addAll(view.weights());
            values.add(view.shift());
            values.add(view.currentGain());
            values.add(view.residual());
            plots.add(view.observed());
            plots.add(view.calibrationReference());
            plots.add(view.calibrationObserved());
            plots.addAll(view.references());
        }
        if (centrifuge != null) {
            CentrifugePuzzle.View view = centrifuge.view();
            values.add(view.rpm());
            values.add(view.duration());
            values.add(view.inspected() ? 1 : 0);
            values.add(view.collected());
            for (CentrifugePuzzle.FractionView fraction : view.fractions()) {
                labels.add(fraction.name());
                // Fraction states stay hidden as `UNKNOWN` until the sample is inspected, except
                // fractions already collected.
                tokens.add(!view.inspected() && fraction.state() != CentrifugePuzzle.State.COLLECTED
                        ? "UNKNOWN"
                        : fraction.state().name());
                // Each centrifuge fraction adds a three-entry plot: density, settling dose and
                // safe rpm.
                plots.add(List.of(fraction.density(), fraction.settlingDose(), fraction.safeRpm()));
            }
        }
        if (observation != null) {
            ObservationPuzzle.View view = observation.view();
            labels.addAll(view.names());
            tokens.addAll(view.states());
            values.addAll(view.values());
            plots.addAll(view.plots());
        }
        RegistryEntries.Serum current = current();
        // The expected sample is the vial item of the serum listed as previous; `orElseThrow`
        // throws if that ID is not registered, and the value is empty when no serum is selected.
        String sample = current == null
                ? ""
                : FenviliaRegistries.SERUMS
                        .byId(current.research().previous())
                        .orElseThrow()
                        .vialItem();
        int processingState = processing();
        SerumProcessor machine = processor();
        // Remaining batch ticks for this player, or 0 on the client or when no processor is found.
        int remaining = owner instanceof ServerPlayer player && machine != null ? machine.remaining(player) : 0;
        // Text priority runs code 3, then 4, 2 and 1, then the empty list, then `status`. Seconds
        // round up: 21 ticks gives (21+19)/20 = 2 s, and 20 ticks gives 1 s.
        String displayed = processingState == 3
                ? "Processing: " + ((remaining + 19) / 20) + "s remaining. Safe to close."
                : processingState == 4
                ? "Processing finished. Collect serum."
                : processingState == 2
                ? "Recalibration: " + status
                : processingState == 1
                ? "Formula discovered. Insert a preceding vial to start another batch."
                : families.isEmpty()
                        ? "Verify the preceding serum; check your assigned instrument in Research Computer."
                        : status;
        return new InstrumentPage(
                containerId,
                kind,
                selected,
                current == null ? "No eligible research" : current.name(),
                sample,
                families.stream().map(RegistryEntries.Serum::name).toList(),
                tab,
                progress,
                current == null || kind != 2 ? 0 : current.research().exposureTicks(),
                displayed,
                labels,
                tokens,
                values,
                plots,
                processingState,
                remaining);
    }

    /**
     * Rebuilds the page before sending, so the server copy and the client copy match; this does
     * nothing on the client or after close.
     */
    private void send() {
        if (owner instanceof ServerPlayer server && !closed) {
            page = snapshot();
            PacketDistributor.sendToPlayer(server, page);
        }
    }

    /**
     * Skipped while the menu changes the vial itself, after close, and on the client; otherwise
     * any sample change stops the exposure and resets progress.
     */
    private void changedSample() {
        if (mutating || closed || !(owner instanceof ServerPlayer)) {
            return;
        }
        cancelExposure();
        progress = 0;
        status = "Sample updated.";
        send();
    }

    /**
     * Can be called repeatedly: removing an absent menu from the set has no effect.
     */
    private void cancelExposure() {
        exposing = false;
        EXPOSURES.remove(this);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player != owner || player.containerMenu != this || !(player instanceof ServerPlayer server)) {
            return false;
        }
        if (!stillValid(player)) {
            return false;
        }
        if (id == 1 || id == 2) {
            // Switching serum is refused while a batch runs or awaits collection, so the batch
            // keeps the serum it started on.
            if (families.isEmpty() || processing() >= 3) {
                return false;
            }
            // The list wraps in both directions: with `selected` 0 and three serums, button 1
            // gives floorMod(-1, 3) = 2.
            selected = Math.floorMod(selected + (id == 1 ? -1 : 1), families.size());
            newPuzzle();
            send();
            return true;
        }
        if (id >= 10 && id <= 12) {
            tab = id - 10;
            send();
            return true;
        }
        RegistryEntries.Serum serum = current();
        if (serum == null) {
            return false;
        }
        if (id == 200) {
            SerumProcessor machine = processor();
            if (machine == null) {
                return false;
            }
            // Codes 3 and 4 turn this button into collect; if collecting leaves the machine
            // needing calibration, a fresh puzzle is built for the next batch.
            if (processing() >= 3) {
                boolean collected = machine.collect(server);
                if (collected && machine.needsCalibration(server)) {
                    newPuzzle();
                }
                send();
                return collected;
            }
            // Whether the matching puzzle is solved is passed on to `start`; for the beacon holder
            // it is always false because no observation puzzle exists.
            boolean passed = kind == 0
                    ? spectral != null && spectral.solved()
                    : kind == 1
                            ? centrifuge != null && centrifuge.solved()
                            : observation != null && observation.solved();
            // While `mutating` is set, the explicit `setChanged` call skips `changedSample`, so
            // the status set by the batch start is not overwritten; the exposure is still
            // cancelled explicitly.
            mutating = true;
            try {
                boolean started = machine.start(server, serum, input.getItem(0), passed);
                if (started) {
                    input.setChanged();
                    cancelExposure();
                }
                send();
                return started;
            } finally {
                mutating = false;
            }
        }
        if (id == 0) {
            if (!PhysicalResearch.ready(server, serum)) {
                status = "Verify the preceding serum, or this formula is already discovered.";
                send();
                return false;
            }
            if (!PhysicalResearch.matchesSample(input.getItem(0), serum)) {
                status = "Insert the correct preceding serum vial.";
                send();
                return false;
            }
            // For the beacon holder this button toggles exposure. Starting records the current
            // game time, so the first progress arrives 20 ticks later.
            if (kind == 2) {
                if (exposing) {
                    cancelExposure();
                    progress = 0;
                    status = "Exposure stopped.";
                } else {
                    exposing = true;
                    lastExposureTick = level.getGameTime();
                    EXPOSURES.add(this);
                    status = "Exposure started; waiting for an active beacon beam.";
                }
                send();
                return true;
            }
            boolean solved = kind == 0
                    ? spectral.solved()
                    : kind == 1 ? centrifuge.solved() : observation != null && observation.solved();
            if (solved) {
                finish(server, serum);
                send();
                return true;
            }
            // On failure the vial stays in the slot and a message specific to the instrument
            // explains why.
            status = kind == 0
                    ? "Composition or calibration does not match. Sample retained."
                    : kind == 1
                            ? "Separate every fraction cleanly before submitting. Sample retained."
                            : "Experiment is not complete. Check the evidence and references; sample retained.";
            send();
            return false;
        }
        // Any remaining ID below 100 is rejected here.
        if (id < 100) {
            return false;
        }
        // Puzzle input needs a matching vial. The readiness check is waived only during
        // recalibration (code 2), so a discovered formula can be solved again.
        if ((!PhysicalResearch.ready(server, serum) && processing() != 2)
                || !PhysicalResearch.matchesSample(input.getItem(0), serum)) {
            status = "Insert the preceding serum vial and verify its successful result first.";
            send();
            return false;
        }
        // Observation puzzles judge their own IDs; `adjust` reports whether anything changed, and
        // only then is the page resent.
        if (observation != null) {
            boolean changed = observation.adjust(id);
            if (changed) {
                status = observation.view().feedback();
                send();
            }
            return changed;
        }
        // Only button IDs belonging to this instrument's puzzle are accepted.
        boolean spectralButton = kind == 0
                && ((id >= 100 && id <= 111) || (id >= 120 && id <= 123) || id == 130);
        boolean centrifugeButton =
                kind == 1 && ((id >= 100 && id <= 103) || (id >= 110 && id <= 114));
        boolean changed = spectralButton || centrifugeButton;
        if (changed) {
            // Reached only for an ID inside this instrument's accepted ranges, so the matching
            // puzzle receives it.
            if (kind == 0) {
                spectral.adjust(id);
            } else {
                centrifuge.adjust(id);
            }
            status = kind == 0 ? spectral.view().feedback() : centrifuge.view().feedback();
            send();
        }
        return changed;
    }

    private void finish(ServerPlayer player, RegistryEntries.Serum serum) {
        // Readiness and sample are checked again because the beacon tick reaches here as well as
        // the submit button.
        if (!PhysicalResearch.ready(player, serum) || !PhysicalResearch.matchesSample(input.getItem(0), serum)) {
            return;
        }
        // Completion runs with `changedSample` muted, and the `finally` block cancels exposure
        // even when `complete` fails or throws.
        mutating = true;
        try {
            if (PhysicalResearch.complete(player, serum, input.getItem(0))) {
                input.setChanged();
                status = "Research complete. Formula and discovery report saved.";
            }
        } finally {
            mutating = false;
            cancelExposure();
        }
    }

    private void exposureTick() {
        // Called every server tick for each registered menu; the exposure is cancelled if the
        // owner is not a server player, exposure is off, the menu is closed, another menu is open,
        // or the menu is no longer valid.
        if (!(owner instanceof ServerPlayer player)
                || !exposing
                || closed
                || player.containerMenu != this
                || !stillValid(player)) {
            cancelExposure();
            return;
        }
        long now = level.getGameTime();
        if (now - lastExposureTick < 20L) {
            return;
        }
        // Progress advances at most once per 20 ticks and by at most 20 per step.
        int elapsed = (int) Math.min(20L, now - lastExposureTick);
        lastExposureTick = now;
        RegistryEntries.Serum serum = current();
        if (serum == null
                || !PhysicalResearch.ready(player, serum)
                || !PhysicalResearch.matchesSample(input.getItem(0), serum)) {
            cancelExposure();
            progress = 0;
            status = "Exposure canceled: sample or prerequisite changed.";
            send();
            return;
        }
        // The beam must stay active: any check without an active beam resets progress to 0.
        if (!beacon.active(player.level(), position)) {
            progress = 0;
            status = "No active beam. Continuous exposure has reset.";
        } else {
            // Progress is clamped to the target. For example, with a target of 100 and progress
            // 90, a step of 20 gives 100, which triggers `finish`.
            progress = Math.min(serum.research().exposureTicks(), progress + elapsed);
            status = "Active beam: continuous exposure in progress.";
            if (progress >= serum.research().exposureTicks()) {
                finish(player, serum);
            }
        }
        send();
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails after close, for another player, after death or a dimension change, when the
        // block's chunk is unloaded (assumed loaded when the access has no level), or when the
        // block at the position is not this instrument's block or is out of reach.
        return !closed
                && player == owner
                && player.isAlive()
                && player.level() == level
                && access.evaluate((lvl, pos) -> lvl.hasChunkAt(pos), true)
                && stillValid(access, player, block(kind));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking works only on tab 0 and only for the owner. The sample slot empties into
        // player slots 1 to 36, filling from the end; any other slot can move only into the sample
        // slot, which holds one item.
        if (tab != 0 || index < 0 || index >= slots.size() || player != owner) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // The sample slot takes part in every successful move, so the change is reported even
        // though the slot's own change hook may not fire.
        changedSample();
        return copy;
    }

    @Override
    public void removed(Player player) {
        // Runs once: later calls return early, and on the server the vial goes back to the player
        // through `clearContainer`.
        if (closed) {
            return;
        }
        closed = true;
        cancelExposure();
        super.removed(player);
        if (!level.isClientSide()) {
            clearContainer(player, input);
        }
    }
}
