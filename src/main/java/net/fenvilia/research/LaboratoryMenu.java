/*
 * Holds the container state for both laboratory block surfaces, switching slot layout and
 * behaviour on the synthesis flag fixed at construction. Slot edits call slotsChanged, which on
 * the server runs refresh to recompute status, preview and the masked hint into data slots that
 * the client reads through status, preview, masked and the processing accessors. Client button
 * presses arrive in clickMenuButton, which dispatches to experiment, fixedExperiment, craft or the
 * SerumProcessor block entity. The mutating flag suppresses refresh while an action edits several
 * stacks, and closed stops all refreshing once removed has started returning items.
 */
package net.fenvilia.research;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.registry.FenviliaBlocks;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** The container model shared by the manual research station and serum synthesizer. */
public final class LaboratoryMenu extends AbstractContainerMenu {
    /**
     * Menu types for both station surfaces, registered under the "fenvilia" namespace; both share
     * this class and differ only by the synthesis flag.
     */
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    /** Only the authored experiment surface. */
    public static final DeferredHolder<MenuType<?>, MenuType<LaboratoryMenu>> RESEARCH = TYPES.register(
            "potion_research_station",
            () -> IMenuTypeExtension.create((id, playerInventory, data) ->
                    new LaboratoryMenu(id, playerInventory, false, ContainerLevelAccess.NULL)));
    /** Only the automatic recipe-resolution surface. */
    public static final DeferredHolder<MenuType<?>, MenuType<LaboratoryMenu>> SYNTHESIS = TYPES.register(
            "serum_synthesizer",
            () -> IMenuTypeExtension.create((id, playerInventory, data) ->
                    new LaboratoryMenu(id, playerInventory, true, ContainerLevelAccess.NULL)));

    /**
     * Registers both menu types on the given bus and adds game-bus listeners that close an open
     * laboratory menu when its player dies, changes dimension, or when the server stops; each
     * listener acts only when the player's open menu is a LaboratoryMenu.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && player.containerMenu instanceof LaboratoryMenu) {
                player.closeContainer();
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && player.containerMenu instanceof LaboratoryMenu) {
                player.closeContainer();
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                if (player.containerMenu instanceof LaboratoryMenu) player.closeContainer();
            }
        });
    }

    /**
     * Status codes written to data slot 1 by refresh and the actions and read back through
     * status(); EMPTY is also the value refresh resets to before recomputing.
     */
    public static final int EMPTY = 0;
    public static final int READY = 1;
    public static final int LOCKED = 2;
    public static final int FULL = 3;
    public static final int WRONG = 4;
    public static final int COMPLETE = 5;
    public static final int NO_REAGENTS = 6;
    public static final int INVALID = 7;

    /**
     * True for the 3x3 synthesizer, false for the two-slot research station; it picks the menu
     * type, the slot layout and the branches below.
     */
    public final boolean synthesis;
    /**
     * Captured once at construction; stillValid rejects any other player, and comparing against
     * sessionLevel makes the menu invalid after the owner's level changes.
     */
    private final Player owner;
    private final Level sessionLevel;
    private final ContainerLevelAccess access;
    /**
     * At the station slot 0 is the subject or sample and slot 1 the reagent; the synthesizer uses
     * indices 0-8 as a row-major 3x3 grid.
     */
    public final SimpleContainer inputs;
    /**
     * Like the inputs, its setChanged routes into slotsChanged so edits to the result reach
     * refresh; the slot added for it refuses placement.
     */
    public final SimpleContainer output = new SimpleContainer(1) {
        @Override public void setChanged() { LaboratoryMenu.this.slotsChanged(this); }
    };
    /** Mixed server status and synchronized UTF-16 mask storage. */
    private final ContainerData data = new SimpleContainerData(136);
    /**
     * Set while an action edits several stacks so the setChanged callbacks they fire do not
     * re-enter refresh midway; every setter clears it in a finally block.
     */
    private boolean mutating;
    /**
     * Set by removed; afterwards slotsChanged ignores changes and stillValid fails, including for
     * the edits clearContainer makes while emptying the slots.
     */
    private boolean closed;
    /**
     * Client-side cache reused by preview while the synchronized item id and count stay the same.
     */
    private ItemStack cachedPreview = ItemStack.EMPTY;

    public LaboratoryMenu(int id, Inventory inventory, boolean synthesis, ContainerLevelAccess access) {
        super(synthesis ? SYNTHESIS.get() : RESEARCH.get(), id);
        this.synthesis = synthesis;
        owner = inventory.player;
        sessionLevel = owner.level();
        this.access = access;
        inputs = new SimpleContainer(synthesis ? 9 : 2) {
            @Override public void setChanged() { LaboratoryMenu.this.slotsChanged(this); }
        };
        if (synthesis) {
            // Grid slot r*3+c is placed at 18-pixel spacing from (30,44); row 1 column 2 is index
            // 5 at (66,62).
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) addSlot(new Slot(inputs, r * 3 + c, 30 + c * 18, 44 + r * 18));
        } else {
            addSlot(new Slot(inputs, 0, 42, 58));
            addSlot(new Slot(inputs, 1, 114, 58));
        }
        addSlot(new Slot(output, 0, synthesis ? 176 : 186, synthesis ? 62 : 58) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Player inventory slots follow the machine slots, so slot indices run inputs, then
        // output, then inventory; quickMoveStack depends on this order.
        addStandardInventorySlots(inventory, 35, 157);
        addDataSlots(data);
        // On the server station, points the selection at the serum of the player's running batch
        // by matching its id in the station list, then fills the processing slots before the first
        // sync.
        if (!synthesis && owner instanceof ServerPlayer player) {
            SerumProcessor processor = processor();
            SerumProcessor.Batch active = processor == null ? null : processor.batch(player);
            if (active != null && active.processing()) {
                for (int i = 0; i < FormulaResearch.stationSerums().size(); i++) {
                    if (FormulaResearch.stationSerums().get(i).id().equals(active.serum())) {
                        data.set(0, i);
                        break;
                    }
                }
            }
            processingData(player);
        }
    }

    /**
     * Data slot layout: 0 selected family index, 1 status, 2 preview item id, 3 preview count, 4
     * mask length, 5-132 mask characters, 133 processing state, 134-135 remaining seconds as low
     * and high 16-bit halves.
     */
    public int status() { return data.get(1); }
    public int processing() { return data.get(133); }
    /**
     * Reassembles seconds from the two halves; 70000 seconds is stored as 4464 and 1, and 4464 | 1
     * << 16 gives 70000 again.
     */
    public int remainingSeconds() { return (data.get(134) & 0xFFFF) | (data.get(135) << 16); }
    /**
     * Returns the SerumProcessor at the menu's position only when its chunk is loaded; an access
     * with no position, as built by the client factories, yields null.
     */
    private SerumProcessor processor() {
        return access.evaluate((level, position) -> level.hasChunkAt(position)
                && level.getBlockEntity(position) instanceof SerumProcessor processor
                ? Optional.of(processor) : Optional.<SerumProcessor>empty(), Optional.<SerumProcessor>empty()).orElse(null);
    }
    /**
     * Clears slots 133-135, then on the station sets 3 while the player's batch still has ticks
     * left or 4 once none remain, with the countdown in whole seconds; otherwise 1 when the
     * selected family is fixed-reagent and already unlocked. clickMenuButton treats 3 and above as
     * a running or collectable batch.
     */
    private void processingData(ServerPlayer player) {
        data.set(133, 0);
        data.set(134, 0);
        data.set(135, 0);
        if (synthesis) return;
        SerumProcessor processor = processor();
        if (processor == null) return;
        SerumProcessor.Batch active = processor.batch(player);
        if (active != null && active.processing()) {
            int ticks = processor.remaining(player);
            // Ceiling division: 21 ticks gives 2 seconds, 20 gives 1, 0 gives 0.
            int seconds = (ticks + 19) / 20;
            data.set(133, ticks > 0 ? 3 : 4);
            data.set(134, seconds & 0xFFFF);
            data.set(135, seconds >>> 16);
        } else if (family().research().mode() == SerumResearch.Mode.FIXED_REAGENT
                && ResearchService.progress(player).unlocked().contains(family().id()))
            data.set(133, 1);
    }
    /**
     * Recomputes processing data on every broadcast so the countdown advances while the menu is
     * open even when no slot changes.
     */
    @Override public void broadcastChanges() {
        if (owner instanceof ServerPlayer player) processingData(player);
        super.broadcastChanges();
    }
    /**
     * floorMod keeps any stored index in range; a stored -1 with five station serums selects index
     * 4.
     */
    public RegistryEntries.Serum family() { return FormulaResearch.stationSerums().get(Math.floorMod(data.get(0), FormulaResearch.stationSerums().size())); }
    /**
     * A count of 0 means no preview; otherwise the stack is rebuilt only when the synchronized id
     * or count differs from the cached one.
     */
    public ItemStack preview() {
        if (data.get(3) <= 0) return ItemStack.EMPTY;
        if (cachedPreview.isEmpty() || Item.getId(cachedPreview.getItem()) != data.get(2)
                || cachedPreview.getCount() != data.get(3))
            cachedPreview = new ItemStack(Item.byId(data.get(2)), data.get(3));
        return cachedPreview;
    }
    public String masked() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.get(4); i++) text.append((char) data.get(5 + i));
        return text.toString();
    }
    /**
     * Truncates to 128 characters, the number of slots at 5-132, so a 130-character hint loses its
     * last two.
     */
    private void mask(String text) {
        int size = Math.min(128, text.length());
        data.set(4, size);
        for (int i = 0; i < size; i++) data.set(5 + i, text.charAt(i));
    }

    @Override
    public void slotsChanged(Container container) {
        // Recomputation happens only on the server and never during a multi-step action or after
        // close.
        if (!mutating && !closed && !owner.level().isClientSide()) refresh();
    }
    /**
     * True when the output is empty, or holds the same item and components with room for the whole
     * stack; 60 held plus 8 fails against a maximum of 64.
     */
    private boolean fits(ItemStack stack) {
        ItemStack held = output.getItem(0);
        return held.isEmpty() || ItemStack.isSameItemSameComponents(held, stack)
                && held.getCount() + stack.getCount() <= held.getMaxStackSize();
    }
    private void refresh() {
        if (!(owner instanceof ServerPlayer player)) return;
        // While no batch is processing, the selection follows whichever station serum the item in
        // slot 0 belongs to; a running batch keeps the selection fixed.
        if (!synthesis) {
            SerumProcessor processor = processor();
            SerumProcessor.Batch active = processor == null ? null : processor.batch(player);
            if (active == null || !active.processing()) {
                RegistryEntries.Serum matched = FormulaResearch.stationSerum(inputs.getItem(0));
                if (matched != null) data.set(0, FormulaResearch.stationSerums().indexOf(matched));
            }
        }
        // Resets status, preview count and mask first, so anything not set below reads as EMPTY
        // with no preview and no hint.
        data.set(1, EMPTY); data.set(3, 0); mask(""); processingData(player);
        if (synthesis) {
            Plan plan = plan(player);
            if (plan != null) {
                data.set(2, Item.getId(plan.result.getItem()));
                data.set(3, plan.result.getCount());
                // With batch count 3 and result count 1 the hint reads "Output: 3 vials".
                if (plan.batchCount > 1) mask("Output: " + plan.batchCount * plan.result.getCount() + " vials");
                // A full output wins over the lock check, and discovery plans skip the lock check
                // entirely.
                data.set(1, !fits(plan.result) ? FULL : !plan.initial && !ResearchService.canSynthesize(player, plan.serum) ? LOCKED : READY);
            }
            return;
        }
        RegistryEntries.Serum serum = family();
        if (serum.research().mode() == SerumResearch.Mode.FIXED_REAGENT) {
            data.set(1, fixedStatus(player, serum));
            return;
        }
        SerumResearch.Piece piece = FormulaResearch.piece(serum, inputs.getItem(0));
        if (piece == null) {
            // An empty subject slot stays EMPTY; only a non-empty item that is not a piece of this
            // serum shows INVALID.
            if (!inputs.getItem(0).isEmpty()) data.set(1, INVALID);
            return;
        }
        ReagentDiscovery discovery = FormulaResearch.discovery(player, family().id(), piece);
        if (discovery == null) { data.set(1, NO_REAGENTS); return; }
        mask(discovery.masked());
        // READY or FULL appears only once a reagent is present; without one the status stays EMPTY
        // while the hint is still shown.
        if (!inputs.getItem(1).isEmpty()) data.set(1, output.isEmpty() ? READY : FULL);
    }
    /**
     * Resolved synthesizer result: serum id, the stack for the output, whether it counts as a
     * discovery, remainders indexed by grid slot, and how many result stacks one craft yields.
     */
    private record Plan(String serum, ItemStack result, boolean initial,
                        NonNullList<ItemStack> remainders, int batchCount) {}
    private Plan plan(ServerPlayer player) {
        List<ItemStack> grid = new ArrayList<>(); for (int i = 0; i < 9; i++) grid.add(inputs.getItem(i));
        // Any stack carrying the formula component switches to the formula path, and that grid is
        // then never matched against recipes.
        if (grid.stream().anyMatch(stack -> stack.has(ResearchComponents.FORMULA.get()))) {
            for (RegistryEntries.Serum serum : FormulaResearch.initialSerums()) {
                List<SerumResearch.Piece> pieces = serum.research().pieces();
                // A serum matches only when the filled-slot count equals its piece count and each
                // piece is matched by exactly one authentic stack; three pieces need exactly three
                // filled slots.
                if (grid.stream().filter(stack -> !stack.isEmpty()).count() != pieces.size()) continue;
                boolean valid = pieces.stream().allMatch(piece -> grid.stream().filter(stack ->
                        FormulaResearch.authentic(player, stack, serum.id(), piece.id())).count() == 1);
                if (valid && !serum.vialItem().isEmpty()) {
                    ItemStack result = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(serum.vialItem())));
                    if (!result.isEmpty())
                        return new Plan(serum.id(), result, true, NonNullList.withSize(9, ItemStack.EMPTY), 1);
                }
            }
            return null;
        }
        // The positioned input trims empty rows and columns; top and left give the trimmed area's
        // offset within the 3x3 grid.
        var position = CraftingInput.ofPositioned(3, 3, grid);
        CraftingInput crafting = position.input();
        RecipeHolder<SynthesisRecipe> holder = player.level().recipeAccess()
                .getRecipeFor(SynthesisRecipe.TYPE.get(), crafting, player.level()).orElse(null);
        if (holder == null) return null;
        RegistryEntries.Serum serum = FenviliaRegistries.SERUMS.byId(holder.value().serum).orElse(null);
        ItemStack result = holder.value().assemble(crafting);
        // Rejects recipes whose serum id is unknown and, unless the recipe discovers its serum,
        // recipes whose result item id differs from the serum's vial item.
        if (serum == null || !holder.value().discoversSerum && !BuiltInRegistries.ITEM.getKey(result.getItem()).toString().equals(serum.vialItem())) return null;
        NonNullList<ItemStack> remainders = holder.value().delegate.getRemainingItems(crafting);
        NonNullList<ItemStack> gridRemainders = NonNullList.withSize(9, ItemStack.EMPTY);
        // Maps each trimmed remainder back to its grid index; a 2x2 recipe at left 1, top 1 sends
        // trimmed x 1, y 0 to (0+1)*3+1+1 = 5.
        for (int y = 0; y < crafting.height(); y++) for (int x = 0; x < crafting.width(); x++)
            gridRemainders.set((y + position.top()) * 3 + x + position.left(), remainders.get(y * crafting.width() + x));
        return new Plan(serum.id(), result, holder.value().discoversSerum, gridRemainders,
                holder.value().batchCount);
    }

    /**
     * Accepts presses only on the server from the owning player while this is their open, valid
     * menu. Station ids: 0 experiments, 1 and 2 step the selection back or forward, 200 collects
     * or starts processing; the synthesizer acts only on 0, which crafts.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (player != owner || player.containerMenu != this
                || !(player instanceof ServerPlayer server) || !stillValid(player)) return false;
        // Ids 0 and 200 refresh first so the selection and status match the current slots before
        // acting.
        if (!synthesis && (id == 0 || id == 200)) refresh();
        if (!synthesis && id == 200) {
            SerumProcessor processor = processor();
            if (processor == null) return false;
            processingData(server);
            // A running or finished batch turns 200 into a collect request.
            if (processing() >= 3) {
                boolean collected = processor.collect(server);
                refresh();
                broadcastChanges();
                return collected;
            }
            RegistryEntries.Serum serum = family();
            // Starting needs a fixed-reagent serum and slot 1 holding its reagent item by id; one
            // reagent is consumed only when the processor reports the start.
            if (serum.research().mode() == SerumResearch.Mode.FIXED_REAGENT
                    && BuiltInRegistries.ITEM.getKey(inputs.getItem(1).getItem()).toString().equals(serum.research().reagent())) {
                mutating = true;
                try {
                    boolean started = processor.start(server, serum, inputs.getItem(0), true);
                    if (started) { inputs.getItem(1).shrink(1); inputs.setChanged(); }
                    refresh();
                    broadcastChanges();
                    return started;
                } finally { mutating = false; }
            }
            return false;
        }
        if (!synthesis && (id == 1 || id == 2)) {
            processingData(server);
            // Stepping is refused while a batch is running or collectable, keeping the selection
            // on that batch's serum.
            if (processing() >= 3) return false;
            data.set(0, Math.floorMod(data.get(0) + (id == 1 ? -1 : 1), FormulaResearch.stationSerums().size()));
            refresh(); broadcastChanges(); return true;
        }
        if (id != 0) return false;
        boolean done = synthesis ? craft(server) : experiment(server);
        broadcastChanges(); return done;
    }

    /**
     * On success the output receives the processed subject; on failure the newly revealed hint is
     * saved instead. Either way one subject and one reagent are consumed.
     */
    private boolean experiment(ServerPlayer player) {
        if (family().research().mode() == SerumResearch.Mode.FIXED_REAGENT)
            return fixedExperiment(player, family());
        ItemStack subject = inputs.getItem(0), reagent = inputs.getItem(1);
        RegistryEntries.Serum serum = family();
        SerumResearch.Piece piece = FormulaResearch.piece(serum, subject);
        // All checks run before anything is consumed: no piece or no reagent fails silently, no
        // discovery sets NO_REAGENTS, an occupied output sets FULL.
        if (piece == null || reagent.isEmpty()) return false;
        ReagentDiscovery discovery = FormulaResearch.discovery(player, serum.id(), piece);
        if (discovery == null) { data.set(1, NO_REAGENTS); return false; }
        if (!output.isEmpty()) { data.set(1, FULL); return false; }
        boolean success = BuiltInRegistries.ITEM.getKey(reagent.getItem()).toString().equals(discovery.item());
        mutating = true;
        try {
            if (success) output.setItem(0, FormulaResearch.process(player, serum, piece, subject, discovery));
            else FormulaResearch.save(player, serum.id(), piece.id(), discovery.reveal(player.getRandom()::nextInt));
            subject.shrink(1); reagent.shrink(1); inputs.setChanged();
        } finally { mutating = false; }
        // refresh resets status and mask, so the saved hint and the COMPLETE or WRONG result are
        // written after it.
        refresh();
        mask(player.getData(ResearchData.REAGENTS)
                .get(FormulaResearch.key(serum.id(), piece.id())).masked());
        data.set(1, success ? COMPLETE : WRONG);
        return success;
    }

    /**
     * Checks in order, first match wins: already unlocked COMPLETE, prerequisites unmet LOCKED,
     * output occupied FULL, either slot empty EMPTY, sample not the previous serum's vial INVALID,
     * then the reagent id decides READY or WRONG.
     */
    private int fixedStatus(ServerPlayer player, RegistryEntries.Serum serum) {
        if (ResearchService.progress(player).unlocked().contains(serum.id())) return COMPLETE;
        if (!PhysicalResearch.ready(player, serum)) return LOCKED;
        if (!output.isEmpty()) return FULL;
        ItemStack sample = inputs.getItem(0), reagent = inputs.getItem(1);
        if (sample.isEmpty() || reagent.isEmpty()) return EMPTY;
        if (!PhysicalResearch.matchesSample(sample, serum)) return INVALID;
        return BuiltInRegistries.ITEM.getKey(reagent.getItem()).toString()
                .equals(serum.research().reagent()) ? READY : WRONG;
    }

    /**
     * PhysicalResearch.complete consumes the sample and grants the vial itself; one reagent is
     * taken only after it succeeds, so a failed completion keeps both stacks.
     */
    private boolean fixedExperiment(ServerPlayer player, RegistryEntries.Serum serum) {
        int status = fixedStatus(player, serum);
        data.set(1, status);
        if (status != READY) return false;
        mutating = true;
        try {
            if (!PhysicalResearch.complete(player, serum, inputs.getItem(0))) return false;
            inputs.getItem(1).shrink(1); inputs.setChanged();
        } finally { mutating = false; }
        refresh(); data.set(1, COMPLETE); return true;
    }

    /**
     * Fails with INVALID when nothing matches, LOCKED plus an overlay message when synthesis is
     * not yet allowed, or FULL when the result cannot merge into the output.
     */
    private boolean craft(ServerPlayer player) {
        Plan plan = plan(player);
        if (plan == null) { data.set(1, INVALID); return false; }
        if (!plan.initial && !ResearchService.canSynthesize(player, plan.serum)) {
            data.set(1, LOCKED); player.sendOverlayMessage(Component.translatable("gui.fenvilia.research.locked")); return false;
        }
        if (!fits(plan.result)) { data.set(1, FULL); return false; }
        mutating = true;
        try {
            // Takes one item from each filled grid slot, then puts that slot's remainder back into
            // it if it emptied, merges it when same item with room, or hands it to the player
            // inventory otherwise.
            for (int i = 0; i < 9; i++) {
                ItemStack slot = inputs.getItem(i);
                if (!slot.isEmpty()) slot.shrink(1);
                ItemStack remainder = plan.remainders.get(i);
                if (!remainder.isEmpty()) {
                    if (slot.isEmpty()) inputs.setItem(i, remainder.copy());
                    else if (ItemStack.isSameItemSameComponents(slot, remainder)
                            && slot.getCount() + remainder.getCount() <= slot.getMaxStackSize())
                        slot.grow(remainder.getCount());
                    else player.getInventory().placeItemBackInInventory(remainder.copy());
                }
            }
            if (output.isEmpty()) output.setItem(0, plan.result.copy());
            else output.getItem(0).grow(plan.result.getCount());
            // One result stack goes to the output and the other batchCount - 1 copies straight to
            // the inventory; batch 3 gives one to the output and two to the inventory.
            for (int i = 1; i < plan.batchCount; i++)
                player.getInventory().placeItemBackInInventory(plan.result.copy());
            // Unlocks the serum for discovery plans and for serums with no discovery recipe in
            // this level.
            if (plan.initial || !SynthesisRecipe.hasDiscoveryRecipe(player.level(), plan.serum))
                player.setData(ResearchData.PROGRESS, ResearchService.progress(player).unlock(plan.serum));
            inputs.setChanged(); output.setChanged();
        } finally { mutating = false; }
        refresh(); data.set(1, COMPLETE); return true;
    }

    /**
     * Fails after removal, for anyone but the owner, after a level change, or on death; the chunk
     * and block checks both pass by default when the access has no position.
     */
    @Override public boolean stillValid(Player player) {
        return !closed && player == owner && player.level() == sessionLevel && player.isAlive()
                && access.evaluate((level, position) ->
                        level.hasChunkAt(position), true)
                && stillValid(access, player, synthesis ? FenviliaBlocks.SERUM_SYNTHESIZER.get() : FenviliaBlocks.POTION_RESEARCH_STATION.get());
    }
    /**
     * Machine slots are the indices below inputs size + 1; shift-clicking one fills the player
     * inventory from its end, while a player stack only goes into input slots, never the output.
     * At the station machine is 3, so player stacks land in slots 0-1.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        int machine = inputs.getContainerSize() + 1;
        if (index < machine) { if (!moveItemStackTo(stack, machine, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(stack, 0, machine - 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        slotsChanged(inputs); return original;
    }
    /**
     * closed is set before clearing so clearContainer's edits cannot re-enter refresh and a second
     * call returns at once; on the server leftover inputs and output go back to the player.
     */
    @Override public void removed(Player player) {
        if (closed) return; closed = true; super.removed(player);
        if (!player.level().isClientSide()) { clearContainer(player, inputs); clearContainer(player, output); }
    }
}
