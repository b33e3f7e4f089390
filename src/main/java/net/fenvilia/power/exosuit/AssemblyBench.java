/*
 * Runs an exosuit workbench block entity with four service slots and at most one timed job, and
 * offers request methods for a server player: start a build, run a Heavy Assault conversion, craft
 * a component at once, restyle or repair inserted parts, cancel, and collect. Each request checks
 * usable(), the caller's expected revision and whether a job exists, then edits a copy of the
 * player's 36 main inventory slots and writes it back through apply() only after every check
 * passes. changed() advances revision after each mutation, so requests built from a stale view are
 * refused. Slots and job persist through saveAdditional and loadAdditional, and removing the block
 * drops the slots and the job's escrow.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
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
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.spacetime.WorldChanges;
import net.fenvilia.registry.FenviliaBlocks;

public final class AssemblyBench extends BlockEntity implements Container, WorldChanges.TransportStorage {
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fenvilia");
    /**
     * One block entity type serves three blocks; reactorOnly() and advanced() tell them apart by
     * the current block state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblyBench>> TYPE = TYPES.register(
        "exosuit_assembly_bench",
        () -> new BlockEntityType<>(
            AssemblyBench::new,
            FenviliaBlocks.EXOSUIT_ASSEMBLY_BENCH.get(),
            FenviliaBlocks.ADVANCED_EXOSUIT_CONSTRUCTOR.get(),
            FenviliaBlocks.ARC_REACTOR_CONSTRUCTOR.get()));

    /**
     * A pending bench job: deadline is in overworld game ticks, escrow holds the materials taken
     * up front, refunded by cancel() or dropped on removal, and credits go to AssemblyHistory for
     * the requester on collection. A present service marks a repair job, and conversion marks a
     * Heavy Assault conversion.
     */
    public record Job(UUID requester, Identifier model, String name, long deadline,
                      List<ItemStack> escrow, List<ItemStack> modules, List<Identifier> credits,
                      Optional<Service> service, boolean conversion) {
        /**
         * Bounds match what the bench produces: name 1–32 characters, at most 2 modules and 3
         * credits. Because service is optional and conversion defaults to false, saved data
         * without those fields decodes as a plain build.
         */
        static final Codec<Job> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("requester").forGetter(Job::requester),
            Identifier.CODEC.fieldOf("model").forGetter(Job::model),
            Codec.string(1, 32).fieldOf("name").forGetter(Job::name),
            Codec.LONG.fieldOf("deadline").forGetter(Job::deadline),
            ItemStack.CODEC.listOf(0, HeavyAssault.MAX_ESCROW).fieldOf("escrow").forGetter(Job::escrow),
            ItemStack.OPTIONAL_CODEC.listOf(0, 2).fieldOf("modules").forGetter(Job::modules),
            Identifier.CODEC.listOf(0, 3).fieldOf("credits").forGetter(Job::credits),
            Service.CODEC.optionalFieldOf("service").forGetter(Job::service),
            Codec.BOOL.optionalFieldOf("conversion", false).forGetter(Job::conversion)
        ).apply(instance, Job::new));
        public Job(final UUID requester, final Identifier model, final String name, final long deadline,
                   final List<ItemStack> escrow, final List<ItemStack> modules,
                   final List<Identifier> credits) {
            this(requester, model, name, deadline, escrow, modules, credits, Optional.empty(), false);
        }
        public Job(final UUID requester, final Identifier model, final String name, final long deadline,
                   final List<ItemStack> escrow, final List<ItemStack> modules,
                   final List<Identifier> credits, final Optional<Service> service) {
            this(requester, model, name, deadline, escrow, modules, credits, service, false);
        }
        /**
         * A conversion must target HEAVY1, carry no service and hold escrow that
         * HeavyAssault.validSource accepts; otherwise construction throws. Stacks are copied and
         * lists made immutable, so later edits to the caller's stacks cannot change a stored job.
         */
        public Job {
            if (conversion && (!model.equals(AssemblyDefinitions.HEAVY1) || service.isPresent()
                || !HeavyAssault.validSource(escrow)))
                throw new IllegalArgumentException("Invalid Heavy Assault conversion escrow");
            escrow = escrow.stream().map(ItemStack::copy).toList();
            modules = modules.stream().map(ItemStack::copy).toList();
            credits = List.copyOf(credits);
        }
    }

    /**
     * Requested appearance: plates and light are 24-bit RGB values, where -1 keeps the part's
     * current value. An empty name or livery also keeps the current one, and extraPlates covers
     * paint channels after the first.
     */
    public record Service(String name, int plates, int light, boolean repair, List<Integer> extraPlates, String livery) {
        static final Codec<Service> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.string(0, 32).fieldOf("name").forGetter(Service::name),
            Codec.intRange(-1, 0xffffff).fieldOf("plates").forGetter(Service::plates),
            Codec.intRange(-1, 0xffffff).fieldOf("light").forGetter(Service::light),
            Codec.BOOL.fieldOf("repair").forGetter(Service::repair),
            Codec.intRange(-1, 0xffffff).listOf(0, 7).optionalFieldOf("extra_plates", List.of())
                .forGetter(Service::extraPlates),
            Codec.STRING.optionalFieldOf("livery", "").forGetter(Service::livery)
        ).apply(instance, Service::new));
        public Service(final String name, final int plates, final int light, final boolean repair,
                       final List<Integer> extraPlates) {
            this(name, plates, light, repair, extraPlates, "");
        }
        public Service(final String name, final int plates, final int light, final boolean repair) {
            this(name, plates, light, repair, List.of());
        }
        /**
         * Repeats the codec's palette limits (up to 7 entries, each -1 to 0xffffff), so records
         * built in code obey the same bounds as decoded ones.
         */
        public Service {
            extraPlates = List.copyOf(extraPlates);
            if (extraPlates.size() > 7 || extraPlates.stream().anyMatch(c -> c < -1 || c > 0xffffff))
                throw new IllegalArgumentException("Invalid palette");
        }
    }

    /**
     * Four single-item service slots; slot 0 may instead hold a Mark 5 suitcase, and then the
     * other three must stay empty.
     */
    private final NonNullList<ItemStack> parts = NonNullList.withSize(4, ItemStack.EMPTY);
    private Job job;
    /**
     * Cycles through 1..2047; clients echo it back as expected so that a request made against an
     * outdated screen is refused.
     */
    private int revision = 1;
    /**
     * True while a request writes the player's inventory back; usable() then returns false, so a
     * nested request is refused.
     */
    private boolean mutating;

    /**
     * While a repair runs, the Container methods below refuse every slot change.
     */
    public boolean servicing() { return job != null && job.service.isPresent(); }
    /**
     * Restyling with no repair applies at once and creates no job. A repair (only when asked and
     * at least one inserted part is damaged) instead reserves one plain titanium ingot (none in
     * creative) and starts a Service job whose effect lands in collect().
     */
    public String service(final ServerPlayer player, final int expected, final Service requested) {
        if (!usable(player) || expected != revision || job != null) return "Bench changed or is busy.";
        final String name = requested.name.strip();
        // Unlike start(), an empty name is allowed here and means keep each part's name; control
        // characters and U+00A7 are rejected.
        if (name.length() > 32 || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0xa7)
            || requested.plates < -1 || requested.plates > 0xffffff || requested.light < -1 || requested.light > 0xffffff)
            return "Invalid appearance.";
        // For a suitcase, these are the four parts unpacked from it rather than the raw slots.
        final var installed = serviceItems().stream().filter(stack -> !stack.isEmpty()).toList();
        if (installed.isEmpty()) return "Place suit parts in the service slots first.";
        // The first part's model sets the expected model; a mix of models is refused.
        final var model = installed.getFirst().get(SuitParts.DATA.get()).model();
        if (installed.stream().anyMatch(part -> !part.get(SuitParts.DATA.get()).model().equals(model)))
            return "Use parts from one suit model.";
        final boolean repair = requested.repair && installed.stream().anyMatch(ItemStack::isDamaged);
        final var after = inventory(player);
        final var escrow = new java.util.ArrayList<ItemStack>();
        // The ingot comes off a copy of the inventory, so any refusal below leaves the real
        // inventory untouched.
        if (repair && !player.isCreative()) {
            final var catalyst = AssemblyDefinitions.item("palladium:titanium_ingot");
            for (final var item : after) if (item.is(catalyst) && AssemblyPlan.plain(item)) {
                escrow.add(item.copyWithCount(1));
                item.shrink(1);
                break;
            }
            if (escrow.isEmpty()) return "Repair requires one Titanium Ingot for all inserted parts.";
        }
        // Liveries are only accepted for heavy models.
        if (!requested.livery.isEmpty() && (!HeavyLiveries.valid(requested.livery) || !SuitModels.heavy(model)))
            return "Invalid livery.";
        final var job = new Service(name, requested.plates, requested.light, repair,
            requested.extraPlates, requested.livery);
        // This path makes no job, so the new look shows up immediately and revision still
        // advances.
        if (!repair) { applyService(job); changed(); return "Appearance updated."; }
        // Modules and credits stay empty, so collecting a repair credits nothing; the escrow holds
        // only the reserved ingot.
        this.job = new Job(player.getUUID(), model, "Service",
            now() + ExosuitTimings.duration(player, 4800), escrow, List.of(), List.of(), Optional.of(job));
        apply(player, after);
        changed();
        return player.isCreative() ? "Repair started." : "Repair started; one Titanium Ingot reserved.";
    }

    /**
     * Rewrites the data of each non-empty service item. Colors start from the new livery's palette
     * when the livery changes, else from the current colors, and are padded with the first color
     * up to paintChannels. Example with 3 channels and extraPlates [-1, 0x112233, 5]: i runs 0..1,
     * entry 0 is skipped and channel 2 becomes 0x112233; the third entry is ignored.
     */
    private void applyService(final Service requested) {
        for (final var stack : serviceItems()) if (!stack.isEmpty()) {
            final var current = stack.get(SuitParts.DATA.get());
            final var livery = requested.livery.isEmpty() ? current.livery() : requested.livery;
            // Built only so paintChannels sees the new livery, since the channel count may depend
            // on it.
            final var updated = new SuitParts.Data(current.model(), current.name(), current.part(), current.colors(),
                current.light(), livery);
            final var colors = new java.util.ArrayList<Integer>(
                !livery.equals(current.livery()) ? HeavyLiveries.palette(livery) : current.colors());
            while (colors.size() < SuitParts.paintChannels(updated)) colors.add(colors.getFirst());
            if (requested.plates >= 0) colors.set(0, requested.plates);
            for (int i = 0; i < Math.min(requested.extraPlates.size(), SuitParts.paintChannels(updated) - 1); i++)
                if (requested.extraPlates.get(i) >= 0) colors.set(i + 1, requested.extraPlates.get(i));
            final var name = requested.name.isEmpty() ? current.name() : requested.name;
            stack.set(SuitParts.DATA.get(), new SuitParts.Data(current.model(), name, current.part(),
                colors, requested.light < 0 ? current.light() : requested.light, livery));
            // Example: name "Vega" on part "helmet" gives the display name "Vega — Helmet".
            if (!requested.name.isEmpty()) stack.set(DataComponents.CUSTOM_NAME,
                net.minecraft.network.chat.Component.literal(
                    name + " \u2014 " + Character.toUpperCase(current.part().charAt(0))
                        + current.part().substring(1)));
            // Only called with repair true from collect(), because repair requests always go
            // through a job.
            if (requested.repair) stack.setDamageValue(0);
        }
    }

    public Job job() { return job; }
    public int revision() { return revision; }

    public AssemblyBench(final BlockPos position, final BlockState state) {
        super(TYPE.get(), position, state);
    }

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
        Mark5Suitcase.register(bus);
        ExosuitStand.register(bus);
        SuitParts.register(bus);
        ArcReactor.register(bus);
        AssemblyHistory.register(bus);
        AssemblyDefinitions.register();
        AssemblyMenu.register(bus);
        AssemblyRequest.register(bus);
    }

    /**
     * Commits a suitcase's unpacked parts back into it first, so applyService edits to
     * serviceItems() must come before this call. Revision wraps, for example 2047 % 2047 + 1 = 1,
     * and 5 becomes 6.
     */
    public void changed() {
        if (Mark5Suitcase.is(parts.getFirst())) Mark5Suitcase.commitService(parts.getFirst());
        revision = revision % 2047 + 1;
        setChanged();
    }

    /**
     * Overworld time keeps deadlines on one clock whatever dimension the bench is in; needs a
     * server-side level.
     */
    private long now() {
        return level.getServer().overworld().getGameTime();
    }

    /**
     * Example: deadline 1000 ticks ahead gives 1000; a passed deadline gives 0; the result never
     * exceeds 24000.
     */
    public int remaining() {
        return job == null ? 0 : Math.clamp(job.deadline - now(), 0, 24000);
    }

    /**
     * 81 is the squared distance, so the player must be within 9 blocks of the block centre.
     * Reactor constructors skip the multiblock completeness check.
     */
    public boolean usable(final ServerPlayer player) {
        return !mutating && !isRemoved() && player.level() == level && player.isAlive()
            && player.distanceToSqr(worldPosition.getCenter()) <= 81
            && (reactorOnly() || AssemblyBenchBlock.complete(level, worldPosition))
            && !StasisControl.itemsBlocked(player) && !player.hasEffect(SerumEffects.FROZEN);
    }

    /**
     * Shows what collect() will hand out: the first four conversion results, or parts made with
     * the model's default colors and light and the job's modules. A repair job previews nothing.
     */
    public List<ItemStack> preview() {
        if (job == null || servicing()) return List.of();
        if (job.conversion) return HeavyAssault.results(job).subList(0, 4);
        return SuitParts.create(job.model, job.name, colors(job.model), defaultLight(job.model), job.modules);
    }

    /**
     * A suitcase fits only slot 0 of an advanced bench whose other slots are empty, and while one
     * sits in slot 0 the other slots refuse everything. Reactor constructors accept no parts.
     */
    public boolean acceptsPart(final ItemStack item, final int index) {
        if (Mark5Suitcase.is(item)) return advanced() && index == 0
            && parts.stream().skip(1).allMatch(ItemStack::isEmpty);
        if (index > 0 && Mark5Suitcase.is(parts.getFirst())) return false;
        return !reactorOnly() && (SuitParts.valid(item, index, AssemblyDefinitions.PRIMITIVE)
            || advanced() && SuitModels.validRigPart(item, index));
    }
    public boolean reactorOnly() {
        return getBlockState().getBlock() instanceof ReactorConstructorBlock;
    }
    public boolean advanced() {
        return getBlockState().is(FenviliaBlocks.ADVANCED_EXOSUIT_CONSTRUCTOR.get());
    }
    /**
     * Primitive suits build on any non-reactor bench; modern models also need the advanced
     * constructor.
     */
    public boolean supports(final Identifier model) {
        return !reactorOnly() && (model.equals(AssemblyDefinitions.PRIMITIVE)
            || advanced() && SuitModels.modern(model));
    }
    public static int defaultLight(final Identifier model) {
        return SuitModels.heavy(model) ? 0xff443e : 0xd8efff;
    }
    /**
     * Default paint per model family: two channels for heavy models, three for the rest.
     */
    public static java.util.List<Integer> colors(final Identifier model) {
        if (SuitModels.heavy(model)) return java.util.List.of(0x36393f, 0xcdd2d8);
        if (model.equals(AssemblyDefinitions.MARK6))
            return java.util.List.of(0xafafaf, 0xafafaf, 0xafafaf);
        return SuitModels.modern(model)
            ? java.util.List.of(0xafafaf, 0xafafaf, 0x363a40)
            : java.util.List.of(0xafafaf, 0xa0a6ab, 0x363a40);
    }

    /**
     * Defaults to the primitive suit model.
     */
    public String start(final ServerPlayer player, final int expected, final String name,
                        final boolean reactor, final boolean energy) {
        return start(player, expected, AssemblyDefinitions.PRIMITIVE, name, reactor, energy);
    }

    /**
     * Heavy models go straight to convert(), which does its own checks. The quote and the new Job
     * are both built before mutating is set, so any refusal returns with the inventory and bench
     * unchanged.
     */
    public String start(final ServerPlayer player, final int expected, final Identifier model, final String requested,
                        final boolean reactor, final boolean energy) {
        if (SuitModels.heavy(model)) return convert(player, expected, model);
        if (!usable(player) || expected != revision || job != null) return "Bench changed or is busy.";
        if (!supports(model)) return "This model requires the Advanced Exosuit Constructor.";
        final var name = requested.strip();
        if (name.isEmpty() || name.length() > 32 || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 0xa7))
            return "Choose a name of 1-32 characters.";
        final var quote = AssemblyPlan.quote(player, model, reactor, energy);
        if (!quote.error().isEmpty()) return quote.error();
        final var definition = AssemblyDefinitions.get(model);
        final var next = new Job(player.getUUID(), model, name,
            now() + ExosuitTimings.duration(player, definition.ticks()), quote.escrow(), quote.modules(), quote.credits());
        mutating = true;
        // Order matters: the inventory is written before the job is stored, and changed() advances
        // revision last so that later requests carrying the old revision are refused.
        try {
            apply(player, quote.after());
            job = next;
            changed();
            return "Construction started.";
        } finally {
            mutating = false;
        }
    }

    /**
     * Heavy Assault conversion: only HEAVY1 on the advanced constructor, a base duration of 24000
     * ticks before ExosuitTimings adjusts it, and a fixed suit name.
     */
    public String convert(final ServerPlayer player, final int expected, final Identifier model) {
        if (!usable(player) || expected != revision || job != null) return "Bench changed or is busy.";
        if (!advanced() || !model.equals(AssemblyDefinitions.HEAVY1))
            return "Use the Advanced Exosuit Constructor.";
        final var quote = HeavyAssault.quote(player);
        if (!quote.error().isEmpty()) return quote.error();
        final var next = new Job(player.getUUID(), model, "Heavy Assault Exosuit Mark I",
            now() + ExosuitTimings.duration(player, 24000), quote.escrow(), List.of(),
            quote.credits(), Optional.empty(), true);
        mutating = true;
        try {
            apply(player, quote.after());
            job = next;
            changed();
            return "Heavy Assault conversion started.";
        } finally { mutating = false; }
    }

    public String component(final ServerPlayer player, final int expected, final Identifier id) {
        // These components can only be built on the advanced constructor.
        if ((id.equals(AssemblyDefinitions.PLATFORM) || id.getNamespace().equals("fenvilia") && (
                id.getPath().startsWith("foot_repulsors_") || id.getPath().startsWith("hand_repulsors_")
                || id.getPath().startsWith("unibeam_") || id.getPath().startsWith("emp_defense_")
                || HeavyArmGuns.kind(id.toString())
                || id.toString().equals("fenvilia:heavy_shoulder_minigun")
                || id.toString().equals("fenvilia:heavy_shoulder_missile_launcher")
                || id.toString().equals("fenvilia:cluster_bunker_buster_launcher")
                || id.toString().equals("fenvilia:cluster_bunker_buster_missile")
                || id.toString().equals("fenvilia:missile_launcher_ii")
                || id.toString().equals("fenvilia:bunker_buster_launcher")
                || id.toString().equals("fenvilia:shoulder_guns_i") || id.toString().equals("fenvilia:flare_launcher")
                || id.toString().equals("fenvilia:bunker_buster_missile"))) && !advanced())
            return "Use the Advanced Exosuit Constructor for this station.";
        // This advanced-only station check comes before usability, so on a basic bench those ids
        // get the station message whatever else holds.
        if (!usable(player) || expected != revision || job != null) return "Bench changed or is busy.";
        // Only non-suit, non-conversion definitions craft here, and reactor constructors only
        // craft reactor kinds.
        final var definition = AssemblyDefinitions.get(id);
        if (definition == null || definition.kind().equals("suit") || definition.kind().equals("conversion")
            || reactorOnly() && !definition.kind().equals("reactor"))
            return "Component unavailable.";
        final var quote = AssemblyPlan.quote(player, id, false, false);
        if (!quote.error().isEmpty()) return quote.error();
        // Components finish at once with no job: the product goes into the copied inventory and
        // credits are granted immediately.
        final var after = new java.util.ArrayList<>(quote.after());
        // Arm guns and the shoulder minigun are made from the escrowed stacks; every other id
        // becomes a plain new stack of its item.
        final var product = HeavyArmGuns.kind(id.toString())
            ? HeavyArmGuns.craft(id.toString(), quote.escrow())
            : id.toString().equals("fenvilia:heavy_shoulder_minigun") ? HeavyMinigun.craft(quote.escrow())
            : new ItemStack(AssemblyDefinitions.item(id.toString()));
        if (product.isEmpty()) return HeavyArmGuns.kind(id.toString())
            ? "The supplied weapon has invalid ammunition." : "The supplied minigun has invalid ammunition.";
        // If the product does not fit, nothing is written back, so the player keeps the materials.
        if (!AssemblyPlan.insert(after, List.of(product))) return "Inventory is full.";
        mutating = true;
        try {
            apply(player, after);
            AssemblyHistory.credit(player.level().getServer(), player.getUUID(), quote.credits());
            changed();
            return "Component completed.";
        } finally { mutating = false; }
    }

    /**
     * Works for any job, repairs included; the escrow must fit back into the inventory before the
     * job is dropped.
     */
    public String cancel(final ServerPlayer player, final int expected) {
        if (!usable(player) || expected != revision || job == null) return "Bench changed or has no job.";
        final var after = inventory(player);
        if (!AssemblyPlan.insert(after, job.escrow)) return "Make room for the refunded materials.";
        mutating = true;
        try {
            apply(player, after);
            job = null;
            changed();
            return "Job cancelled; materials returned.";
        } finally {
            mutating = false;
        }
    }

    /**
     * A repair job changes only the service slots, since its parts never left the bench. Other
     * jobs add the conversion results, a single packed suitcase for Mark 5, or the four previewed
     * parts to the inventory.
     */
    public String collect(final ServerPlayer player, final int expected) {
        if (!usable(player) || expected != revision || job == null || remaining() > 0)
            return "Construction is not ready.";
        if (servicing()) {
            applyService(job.service.orElseThrow());
            job = null;
            changed();
            return "Repair completed; suit parts remain in the service slots.";
        }
        final var after = inventory(player);
        if (!AssemblyPlan.insert(after, job.conversion ? HeavyAssault.results(job)
                : job.model.equals(AssemblyDefinitions.MARK5)
                ? List.of(Mark5Suitcase.pack(preview())) : preview()))
            return "Make room for all four parts.";
        // Kept because job is cleared before crediting; credits go to the original requester, not
        // to whoever collects.
        final var completed = job;
        mutating = true;
        try {
            apply(player, after);
            job = null;
            AssemblyHistory.credit(player.level().getServer(), completed.requester, completed.credits);
            changed();
            return "Exosuit completed.";
        } finally {
            mutating = false;
        }
    }

    /**
     * Copies inventory slots 0–35, the hotbar and main grid, so armor and offhand are never
     * touched.
     */
    private static java.util.ArrayList<ItemStack> inventory(final ServerPlayer player) {
        final var after = new java.util.ArrayList<ItemStack>();
        for (int i = 0; i < 36; i++) after.add(player.getInventory().getItem(i).copy());
        return after;
    }
    /**
     * after must have at least 36 entries; broadcastChanges sends the new contents to the player's
     * client.
     */
    private static void apply(final ServerPlayer player, final List<ItemStack> after) {
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, after.get(i));
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Discards the job and the slot contents without dropping or refunding anything.
     */
    @Override public void relinquishTransportedResources() {
        job = null;
        parts.clear();
        changed();
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Empty slots are stored too, so each part keeps its slot index.
        output.store("service_parts", ItemStack.OPTIONAL_CODEC.listOf(), parts);
        if (job != null) output.store("assembly_job", Job.CODEC, job);
        output.putInt("revision", revision);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        parts.clear();
        // Extra saved entries beyond four are ignored; missing ones leave empty slots.
        final var saved = input.read("service_parts", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int index = 0; index < Math.min(4, saved.size()); index++) parts.set(index, saved.get(index));
        job = input.read("assembly_job", Job.CODEC).orElse(null);
        // Clamped so a bad saved value still falls in the range changed() keeps.
        revision = Math.clamp(input.getIntOr("revision", 1), 1, 2047);
    }

    @Override
    public void preRemoveSideEffects(final BlockPos position, final BlockState state) {
        // The job is cleared before the drops, and its escrow is dropped separately at the block
        // centre only on the server.
        final var cancelled = job;
        job = null;
        if (level != null && !level.isClientSide()) {
            Containers.dropContents(level, position, this);
            parts.clear();
        }
        if (level != null && !level.isClientSide() && cancelled != null) for (final var item : cancelled.escrow)
            Containers.dropItemStack(level, position.getX() + 0.5, position.getY() + 0.5,
                position.getZ() + 0.5, item.copy());
        super.preRemoveSideEffects(position, state);
    }
    /**
     * Returns the live slot list when there is no suitcase, so applyService edits the stacks in
     * place; for a suitcase it returns unpacked parts that changed() commits back.
     */
    public List<ItemStack> serviceItems() {
        return Mark5Suitcase.is(parts.getFirst())
            ? IntStream.range(0, 4).mapToObj(i -> Mark5Suitcase.servicePart(parts.getFirst(), i)).toList()
            : parts;
    }

    @Override public int getContainerSize() { return 4; }
    @Override public int getMaxStackSize() { return 1; }
    @Override public boolean isEmpty() { return parts.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(final int index) { return parts.get(index); }
    /**
     * Both removal paths give nothing back while a repair runs, so the parts stay in place until
     * collect().
     */
    @Override public ItemStack removeItem(final int index, final int count) {
        if (servicing()) return ItemStack.EMPTY;
        final var removed = ContainerHelper.removeItem(parts, index, count);
        changed();
        return removed;
    }
    @Override public ItemStack removeItemNoUpdate(final int index) {
        if (servicing()) return ItemStack.EMPTY;
        final var removed = ContainerHelper.takeItem(parts, index);
        changed();
        return removed;
    }
    /**
     * Rejected stacks are silently ignored; an empty stack always clears the slot unless a repair
     * is running.
     */
    @Override public void setItem(final int index, final ItemStack stack) {
        if (!servicing() && (stack.isEmpty() || acceptsPart(stack, index))) {
            parts.set(index, stack);
            changed();
        }
    }
    @Override public void clearContent() {
        parts.clear();
        changed();
    }
    @Override
    public boolean canPlaceItem(final int index, final ItemStack stack) {
        return !servicing() && acceptsPart(stack, index);
    }
    /**
     * Menus stay open only for server players who still pass usable().
     */
    @Override
    public boolean stillValid(final Player player) {
        return player instanceof ServerPlayer server && usable(server);
    }
}
