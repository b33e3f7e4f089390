/*
 * Runs queued multi-step production for AI terminals on the server. Jobs live in overworld data,
 * and loaded terminals are tracked in memory by production id. A server tick listener visits
 * loaded terminals in rotation and calls tick for each. On each visit the terminal first delivers
 * stored notices, then collects finished machine work, then either performs the next direct step
 * inside a transaction or dispatches it to a workspace machine as a flight. enqueue plans the
 * recipe chain, checks machines, research and fuel, and reserves inputs through AIProductionStores
 * before appending the job. Pause state throttles the player notices.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.research.ResearchService;
import net.fenvilia.research.SerumProcessor;
import net.fenvilia.research.SynthesisRecipe;
import net.threetag.palladium.power.PowerUtil;

/**
 * Holds only static state and methods; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class AITerminalProduction {
    /**
     * Keyed by productionId and insertion-ordered, so the round-robin below walks terminals in a
     * stable order. Only terminals in a ServerLevel are ever added.
     */
    private static final Map<UUID, AITerminal> LOADED = new LinkedHashMap<>();
    /**
     * Rotation cursor that survives between cycles, so each cycle resumes after the last terminal
     * visited. floorMod keeps the index in range even if this int overflows to a negative value.
     */
    private static int round;
    /**
     * In-memory throttling state per job id. It is never saved, it is pruned to the persisted job
     * ids on each cycle, and it is cleared when the server stops.
     */
    private static final Map<UUID, Pause> PAUSES = new HashMap<>();

    /**
     * reason and cursor hold the pause currently in effect, and since is the game time it began.
     * sent and reportedCursor hold what was last reported, and last is when that report went out;
     * Long.MIN_VALUE means no report yet.
     */
    private static final class Pause {
        String reason = "", sent = "";
        int cursor = -1, reportedCursor = -1;
        long since, last = Long.MIN_VALUE;
    }

    /**
     * Also registers the AIProductionData attachments on the given bus; the tick and stop
     * listeners go on the global NeoForge bus.
     */
    public static void register(IEventBus bus) {
        AIProductionData.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (LOADED.isEmpty()) return;
            // Overworld game time is used as the clock, so work happens on every fifth overworld
            // tick: tick 100 runs, ticks 101 to 104 return here.
            long tick = event.getServer().overworld().getGameTime();
            if (tick % 5 != 0) return;
            // Drops pause state for jobs that are no longer stored, such as finished, cancelled or
            // removed jobs, so PAUSES cannot grow without bound.
            if (!PAUSES.isEmpty()) PAUSES.keySet().retainAll(jobs(event.getServer().overworld()).stream().map(job -> job.id).collect(Collectors.toSet()));
            // Round-robin over loaded terminals, at most 16 per cycle.
            List<AITerminal> terminals = List.copyOf(LOADED.values());
            // With 3 terminals the loop runs 3 times. With 20 it runs 16 times using rotation
            // indices 0 to 15, and the next cycle uses 16 to 19 and then 0 to 11.
            for (int i = 0; i < Math.min(16, terminals.size()); i++) {
                AITerminal terminal = terminals.get(Math.floorMod(round++, terminals.size()));
                // The terminal must still belong to this server and not be removed, because the
                // snapshot was taken from a map that outlives individual servers.
                if (terminal.getLevel() instanceof ServerLevel level && level.getServer() == event.getServer() && !terminal.isRemoved()) tick(terminal);
            }
        });
        // The maps are static and would otherwise carry terminals and pause state into the next
        // server started in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { LOADED.clear(); PAUSES.clear(); });
    }
    /**
     * A later terminal with the same productionId replaces the earlier entry.
     */
    public static void loaded(AITerminal terminal) { if (terminal.getLevel() instanceof ServerLevel) LOADED.put(terminal.productionId(), terminal); }
    /**
     * The two-argument remove only evicts the entry if it still maps to this exact instance, so
     * unloading a stale instance cannot remove a newer one that shares the id.
     */
    public static void unloaded(AITerminal terminal) { LOADED.remove(terminal.productionId(), terminal); }
    /**
     * Every dimension reads the same list from the overworld. Callers copy it before changing
     * anything.
     */
    static List<AIProductionData.Job> jobs(ServerLevel level) { return level.getServer().overworld().getData(AIProductionData.JOBS); }
    /**
     * Stores an unmodifiable copy, so later edits to the caller's list do not reach the saved data
     * unless this is called again. Fields changed on the Job objects themselves are shared,
     * though.
     */
    static void changed(ServerLevel level, List<AIProductionData.Job> jobs) { level.getServer().overworld().setData(AIProductionData.JOBS, List.copyOf(jobs)); }
    /**
     * Keeps this terminal's jobs that still match the inserted chip and drops the rest. Data is
     * rewritten only when something was removed.
     */
    public static void identityChanged(AITerminal terminal) { if (!(terminal.getLevel() instanceof ServerLevel level)) return; var list = new ArrayList<>(jobs(level)); if (list.removeIf(job -> job.terminal.equals(terminal.productionId()) && !compatible(terminal, job))) changed(level, list); }
    public static void removed(AITerminal terminal) { if (!(terminal.getLevel() instanceof ServerLevel level)) return; var list = new ArrayList<>(jobs(level)); if (list.removeIf(job -> job.terminal.equals(terminal.productionId()))) changed(level, list); }
    /**
     * A job stays valid only while the chip is bound, has the same owner and identity id the job
     * was created with, and still carries the Technician role.
     */
    private static boolean compatible(AITerminal terminal, AIProductionData.Job job) { var stack = terminal.chip(); return AIAccess.bound(stack) && job.owner.equals(stack.get(AIComponents.OWNER.get())) && job.identity.equals(stack.get(AIComponents.IDENTITY.get()).id()) && stack.get(AIComponents.IDENTITY.get()).roles().contains(AIIdentity.Kind.TECHNICIAN); }
    private static boolean authorized(ServerLevel level, AITerminal terminal, AIProductionData.Job job) { return compatible(terminal, job) && AIAccess.allowed(level, terminal.chip(), job.requester); }
    /**
     * Returns null when the requester is offline or out of contact with the terminal. That null is
     * passed straight into AIProductionStores by the callers.
     */
    private static ServerPlayer requester(AITerminal terminal, AIProductionData.Job job) { var player = terminal.getLevel().getServer().getPlayerList().getPlayer(job.requester); return player != null && terminal.contact(player) ? player : null; }

    /**
     * Shows only the first job of this terminal in detail. The queue length covers all of its
     * jobs.
     */
    public static List<String> hud(AITerminal terminal, ServerPlayer actor) {
        if (!terminal.contact(actor)) return List.of();
        var jobs = jobs(actor.level()).stream().filter(job -> job.terminal.equals(terminal.productionId())).toList();
        if (jobs.isEmpty()) return List.of();
        var job = jobs.getFirst();
        var lines = new ArrayList<String>();
        // Finished steps are the cursor minus steps still inside machines, clamped at zero. For
        // example, cursor 5 with 2 flights shows 3 of the total.
        lines.add("Production: " + Math.max(0, job.cursor - job.flights.size()) + "/" + job.steps.size() + " recipes; queue " + jobs.size());
        // While machines are busy, the step of the oldest flight is shown instead of the next step
        // to start.
        int active = job.flights.isEmpty() ? job.cursor : job.flights.getFirst().step();
        // The bounds check covers a job whose cursor has reached the end but still has flights to
        // collect.
        if (active < job.steps.size()) { var step = job.steps.get(active); lines.add(step.machine().replace('_', ' ') + ": " + step.result().getHoverName().getString()); }
        if (!job.reason.isEmpty()) lines.add("Paused: " + job.reason);
        return List.copyOf(lines);
    }

    /**
     * Unlike hud, this counts the raw cursor, which includes steps still processing in machines,
     * and it checks no contact with the actor.
     */
    public static String status(AITerminal terminal, ServerPlayer actor) {
        List<AIProductionData.Job> jobs = jobs((ServerLevel)terminal.getLevel()).stream().filter(job -> job.terminal.equals(terminal.productionId())).toList();
        if (jobs.isEmpty()) return "Production queue is empty.";
        AIProductionData.Job job = jobs.getFirst();
        return "Production queue: " + jobs.size() + " jobs; " + job.cursor + "/" + job.steps.size() + " steps; " + job.flights.size() + " machines processing" + (job.reason.isEmpty() ? "." : "; " + job.reason + ".");
    }

    /**
     * The chip owner cancels every job on this terminal; anyone else cancels only jobs they
     * requested. Items already inserted into machines are left there.
     */
    public static String cancel(ServerPlayer actor, AITerminal terminal) {
        if (!terminal.contact(actor)) return "AI terminal unavailable.";
        var jobs = new ArrayList<>(jobs(actor.level()));
        boolean owner = AIComponents.ownedBy(terminal.chip(), actor.getUUID());
        int before = jobs.size();
        jobs.removeIf(job -> job.terminal.equals(terminal.productionId()) && (owner || job.requester.equals(actor.getUUID())));
        // Saves even when nothing matched, and the count reported may be zero.
        changed(actor.level(), jobs);
        return "Cancelled " + (before - jobs.size()) + " jobs. Inserted machine processes continue normally.";
    }

    /**
     * Plans from scratch: a null prepared plan makes the private overload call terminalPlan.
     */
    public static String enqueue(ServerPlayer actor, AITerminal terminal, Item item, int requested) { return enqueue(actor, terminal, item, requested, null); }
    /**
     * Reuses a plan built earlier by the caller, which is still rechecked for machines, research,
     * recipe unlocks and fuel before queuing.
     */
    public static String enqueue(ServerPlayer actor, AITerminal terminal, AIRecipes.Plan plan) { return enqueue(actor, terminal, plan.target().getItem(), plan.requested(), plan); }
    private static String enqueue(ServerPlayer actor, AITerminal terminal, Item item, int requested, AIRecipes.Plan prepared) {
        if (!terminal.contact(actor) || !terminal.chip().get(AIComponents.IDENTITY.get()).roles().contains(AIIdentity.Kind.TECHNICIAN)) return "An authorized Technician terminal is required.";
        if (terminal.index.mapping()) return "Workspace mapping is in progress; repeat the order shortly.";
        var jobs = new ArrayList<>(jobs(actor.level()));
        // There are two caps: 128 jobs on the whole server and 32 per terminal.
        if (jobs.size() >= 128 || jobs.stream().filter(job -> job.terminal.equals(terminal.productionId())).count() >= 32) return "Production queue is full.";
        // Refreshes the claims of every stored job whose terminal is loaded in this level and
        // still authorized, so the availability computed next reflects current reservations. Jobs
        // on unloaded terminals keep the claims they last saved.
        for (var saved : jobs) {
            AITerminal host = LOADED.get(saved.terminal);
            if (host != null && host.getLevel() == actor.level() && authorized(actor.level(), host, saved)) reserve(host, saved, jobs);
        }
        try {
            var resources = new AIProductionStores(terminal, actor, jobs);
            // Passes null as the job argument, where ensureFuel passes the job being fuelled.
            List<ItemStack> available = resources.available(jobs, null);
            // A prepared plan skips planning entirely and is used as given.
            AIRecipes.Plan plan = prepared == null ? AIRecipes.terminalPlan(actor, new ItemStack(item), requested, available, workplaces(terminal)) : prepared;
            // An empty plan error falls back to a generic materials message.
            if (!plan.complete()) return plan.error().isEmpty() ? "Materials are missing or reserved by an earlier job." : plan.error();
            for (var step : plan.steps()) {
                if (!hasWork(terminal, step.machine())) return "Required workspace machine: " + step.machine() + ".";
                // Research is rechecked against the live player because it may have changed since
                // the plan was made.
                if (!step.serum().isEmpty() && (!ResearchService.progress(actor).unlocked().contains(step.serum()) || !ResearchService.canSynthesize(actor, step.serum()))) return "Research requirements changed while planning.";
                // When limited crafting is on, each non-lab step needs its recipe in the
                // requester's recipe book; lab steps are exempt.
                if (actor.level().getGameRules().get(GameRules.LIMITED_CRAFTING) && !step.machine().startsWith("lab:") && !actor.getRecipeBook().contains(step.recipe())) return "That recipe is not unlocked.";
            }
            // Fuel may only come from what is left after the recipe inputs are taken.
            ArrayList<ItemStack> afterInputs = new ArrayList<>(available.stream().map(ItemStack::copy).toList());
            var need = AIRecipes.requirements(plan);
            for (var entry : need.entrySet()) { int left = entry.getValue(); for (var stack : afterInputs) if (entry.getKey().matches(stack)) { int taken = Math.min(left, stack.getCount()); stack.shrink(taken); left -= taken; } }
            // Returns an empty list when no furnace-type step exists, and null when leftovers
            // cannot cover the burn time.
            List<ItemStack> fuel = fuel(actor.level(), plan.steps(), afterInputs);
            if (fuel == null) return "Missing fuel for native furnace processing.";
            // Order is one past the highest order stored, which gives 1 for an empty queue.
            long order = jobs.stream().mapToLong(job -> job.order).max().orElse(0) + 1;
            // Starts at cursor 0 with no claims and no flights. The aptitude flag is read from the
            // requester's powers once, at queue time.
            var job = new AIProductionData.Job(UUID.randomUUID(), terminal.productionId(), actor.getUUID(), terminal.chip().get(AIComponents.OWNER.get()), terminal.chip().get(AIComponents.IDENTITY.get()).id(), order, plan.steps(), plan.target(), plan.produced(), PowerUtil.getPowerHandler(actor).getPowerInstance(Identifier.parse("fenvilia:special_power/biological_aptitude")) != null, 0, List.of(), List.of(), fuel);
            // The job is not added yet, so a failed reservation leaves stored data untouched.
            if (!reserve(terminal, job, jobs)) return "Materials changed or are reserved by another job; nothing was moved.";
            jobs.add(job);
            // setChanged and the data write happen only after the job is in the list.
            AIAwareness.session(new AIEndpoint(actor, terminal)); terminal.setChanged(); changed(actor.level(), jobs);
            // The position counts the new job itself, so the first job on an idle terminal reports
            // 1.
            return "Queued " + job.produced + " " + job.target.getHoverName().getString() + ". Position " + jobs.stream().filter(queued -> queued.terminal.equals(job.terminal)).count() + ".";
        } catch (IllegalStateException error) { return error.getMessage(); }
    }

    public static AIRecipes.Plan plan(ServerPlayer player, AITerminal terminal, ItemStack target, int amount, List<ItemStack> resources) { return AIRecipes.terminalPlan(player, target, amount, resources, workplaces(terminal)); }
    /**
     * Maps workspace block kinds to step machine names: crafting_table becomes craft; furnaces,
     * the stonecutter and serum_synthesizer keep their name; machine: ids pass through; anything
     * else becomes a lab:fenvilia: id.
     */
    static Set<String> workplaces(AITerminal terminal) { var result = new HashSet<String>(); for (var entry : terminal.index.entries()) if (loadedState(terminal, entry.pos())) { String work = AIStorageIndex.work(terminal.getLevel().getBlockState(entry.pos())); if (!work.isEmpty()) result.add(work.startsWith("machine:") ? work : work.equals("crafting_table") ? "craft" : work.equals("serum_synthesizer") || Set.of("furnace","blast_furnace","smoker","stonecutter").contains(work) ? work : "lab:fenvilia:" + work); } return result; }
    /**
     * Lists what the stores expose, filtered against all stored jobs, with no job of its own to
     * exclude.
     */
    public static List<ItemStack> available(ServerPlayer player, AITerminal terminal) { return new AIProductionStores(terminal, player, jobs(player.level())).available(jobs(player.level()), null); }

    /**
     * Sums the burn ticks needed, counting blast furnace and smoker steps at twice their ticks. It
     * then takes fuel stacks in order until the sum is covered.
     */
    private static List<ItemStack> fuel(ServerLevel level, List<AIRecipes.Step> steps, List<ItemStack> resources) {
        int required = steps.stream().filter(step -> Set.of("furnace", "blast_furnace", "smoker").contains(step.machine())).mapToInt(step -> step.ticks() * (step.machine().equals("furnace") ? 1 : 2)).sum();
        if (required == 0) return List.of();
        var result = new ArrayList<ItemStack>();
        for (var stack : resources) {
            int value = level.fuelValues().burnDuration(stack);
            // Named, enchanted and damaged items are never burned.
            if (value <= 0 || stack.has(DataComponents.CUSTOM_NAME) || stack.isEnchanted() || stack.isDamaged()) continue;
            // Takes the ceiling of required over value. For example, 400 required ticks with a
            // 300-tick item takes 2 items, leaving -200, so the list is returned.
            int take = Math.min(stack.getCount(), (required + value - 1) / value);
            if (take > 0) result.add(stack.copyWithCount(take));
            required -= take * value;
            if (required <= 0) return result;
        }
        // Every stack was tried and the required time is still positive.
        return null;
    }

    /**
     * Runs only when the job has no fuel left. It picks one burnable leftover item and keeps it
     * only if the whole job can still be reserved with it.
     */
    private static boolean ensureFuel(AITerminal terminal, AIProductionData.Job job, List<AIProductionData.Job> jobs) {
        if (!job.fuels.isEmpty()) return true;
        var resources = new AIProductionStores(terminal, requester(terminal, job), jobs);
        var available = resources.available(jobs, job);
        // First removes everything the job still needs from the available copies, so fuel cannot
        // be drawn from recipe inputs.
        for (var entry : needs(job).entrySet()) { int left = entry.getValue(); for (var item : available) if (entry.getKey().matches(item)) { int take = Math.min(left, item.getCount()); left -= take; item.shrink(take); } }
        for (var item : available) if (!item.isEmpty() && ((ServerLevel)terminal.getLevel()).fuelValues().burnDuration(item) > 0 && !item.isDamaged() && !item.isEnchanted() && !item.has(DataComponents.CUSTOM_NAME)) {
            job.fuels = List.of(item.copyWithCount(1));
            if (reserve(terminal, job, jobs)) return true;
            // Restores the empty fuel list before trying the next candidate.
            job.fuels = List.of();
        }
        return false;
    }

    /**
     * Uses one unit from the first fuel stack and drops it once empty. Callers reach this only
     * after ensureFuel or a non-empty fuel list, so a first stack exists.
     */
    private static void usedFuel(AIProductionData.Job job) { var remaining=new ArrayList<>(job.fuels.stream().map(ItemStack::copy).toList()); remaining.getFirst().shrink(1); remaining.removeIf(ItemStack::isEmpty); job.fuels=List.copyOf(remaining); }
    /**
     * Counts the inputs of steps from the cursor on, plus the remaining fuel. Products still
     * inside machines are subtracted, since they will come back. For example, a need of 4 ingots
     * with a flight returning 3 leaves a need of 1; zero entries are removed.
     */
    private static Map<ItemResource, Integer> needs(AIProductionData.Job job) { List<AIRecipes.Step> remaining = job.steps.subList(job.cursor, job.steps.size()); var virtual = new AIRecipes.Plan(job.target, 1, 1, remaining, Map.of(), ""); var result=new HashMap<>(AIRecipes.requirements(virtual)); for (var flight: job.flights){var product=job.steps.get(flight.step()).result(); result.computeIfPresent(ItemResource.of(product), (key,value)->Math.max(0,value-product.getCount()));} for(var fuel:job.fuels)result.merge(ItemResource.of(fuel),fuel.getCount(),Integer::sum); result.values().removeIf(value->value==0); return result; }
    /**
     * Replaces job.claims with a fresh allocation. A null allocation means not enough is free, and
     * an IllegalStateException becomes the job's pause reason.
     */
    private static boolean reserve(AITerminal terminal, AIProductionData.Job job, List<AIProductionData.Job> jobs) { try{var resources=new AIProductionStores(terminal,requester(terminal,job),jobs); var claims=resources.allocate(needs(job),jobs,job); if(claims==null) return false; job.claims=claims; return true;} catch(IllegalStateException error){job.reason=error.getMessage(); return false;} }
    private static boolean hasWork(AITerminal terminal, String machine) { return terminal.index.entries().stream().anyMatch(entry -> loadedState(terminal, entry.pos()) && work(AIStorageIndex.work(terminal.getLevel().getBlockState(entry.pos())), machine)); }
    /**
     * A craft step matches a crafting_table. For a lab step, the namespace is stripped from the id
     * after "lab:", so "lab:fenvilia:x" must match "x". Other machine names must match exactly.
     */
    private static boolean work(String id, String machine) { String expected = machine.equals("craft") ? "crafting_table" : machine.startsWith("lab:") ? Identifier.parse(machine.substring(4)).getPath() : machine; return id.equals(expected); }
    /**
     * Compares squared distances so no square root is needed.
     */
    public static void emp(ServerLevel level, Vec3 center, double radius, int ticks) { for (var terminal : LOADED.values()) if (terminal.getLevel() == level && terminal.getBlockPos().getCenter().distanceToSqr(center) <= radius * radius) terminal.emp(ticks); }
    /**
     * getChunkNow only returns chunks that are already loaded, so this check never loads one. The
     * position must also fall inside the terminal's workspace.
     */
    private static boolean loadedState(AITerminal host, BlockPos position) { ServerLevel level=(ServerLevel)host.getLevel(); return level.getChunkSource().getChunkNow(position.getX()>>4,position.getZ()>>4)!=null && host.workspace().contains(host.getBlockPos(),position); }
    /**
     * An offline requester counts as meeting the requirements; the check applies again once they
     * are online.
     */
    private static boolean research(AITerminal terminal, AIProductionData.Job job) { var player = terminal.getLevel().getServer().getPlayerList().getPlayer(job.requester); if (player == null) return true; return job.steps.stream().filter(step -> !step.serum().isEmpty()).allMatch(step -> ResearchService.progress(player).unlocked().contains(step.serum()) && ResearchService.canSynthesize(player, step.serum())); }

    /**
     * Snapshots cursor, claims, flights and fuels into the transaction. Any path that closes the
     * transaction without commit restores these fields along with the item moves.
     */
    private static final class Journal extends SnapshotJournal<Object[]> { final AIProductionData.Job job; Journal(AIProductionData.Job job){this.job=job;} @Override protected Object[] createSnapshot(){return new Object[]{job.cursor,job.claims,job.flights,job.fuels};} @Override protected void revertToSnapshot(Object[] snapshot){job.cursor=(int)snapshot[0]; job.claims=(List<AIProductionData.Claim>)snapshot[1]; job.flights=(List<AIProductionData.Flight>)snapshot[2]; job.fuels=(List<ItemStack>)snapshot[3];} }

    public static void tick(AITerminal terminal) {
        // Notices are delivered on every visit, even when no jobs exist.
        var level = (ServerLevel)terminal.getLevel(); deliver(terminal); var jobs = new ArrayList<>(jobs(level)); if (jobs.isEmpty()) return;
        // Jobs whose chip or access no longer holds are removed before any work is done.
        boolean removedUnauthorized = jobs.removeIf(job -> job.terminal.equals(terminal.productionId()) && !authorized(level, terminal, job)); if (removedUnauthorized) changed(level, jobs);
        // Only the earliest job for this terminal advances. Index mapping or an EMP block skips
        // the visit without pausing the job.
        var job = jobs.stream().filter(queued -> queued.terminal.equals(terminal.productionId())).findFirst().orElse(null); if (job == null || terminal.index.mapping()||terminal.empBlocked()) return;
        if (!research(terminal, job)) { pause(terminal, job, "requester's research requirements are no longer met"); return; }
        try {
            // Iterates a copy because collect rewrites job.flights. Claims are recomputed after
            // each collection because the returned product changes what the job needs.
            for (var flight : List.copyOf(job.flights)) if (collect(terminal, job, flight, jobs)) { reserve(terminal, job, jobs); changed(level, jobs); }
            // Reaching the last step is not enough: the job finishes only once every flight has
            // been collected. Until then the visit just returns.
            if (job.cursor == job.steps.size()) { if (job.flights.isEmpty()) { jobs.remove(job); changed(level, jobs); AIAwareness.clearWork(job.requester, new AIEndpoint.Ref(job.owner, job.identity, level.dimension().identifier(), terminal.getBlockPos(), false)); notice(terminal, job, "Finished " + job.produced + " " + job.target.getHoverName().getString() + "."); } return; }
            var step = job.steps.get(job.cursor); if (!hasWork(terminal, step.machine())) { pause(terminal, job, "required machine is unavailable: " + step.machine()); return; }
            if (!reserve(terminal, job, jobs)) { pause(terminal, job, "materials missing or reserved; waiting for inputs"); return; }
            var stores = new AIProductionStores(terminal, requester(terminal, job), jobs);
            // These three step kinds finish at once from storage; every other kind goes to a
            // machine through dispatch.
            if (step.machine().equals("craft") || step.machine().equals("stonecutter") || step.machine().equals("serum_synthesizer")) {
                try (var transaction = Transaction.openRoot()) {
                    new Journal(job).updateSnapshots(transaction);
                    // Returning here closes the transaction uncommitted, which rolls back any
                    // inputs taken and the job fields.
                    if (!validRecipe(level, step) || !stores.take(step.grid(), job, transaction) || !stores.put(products(step), transaction)) { pause(terminal, job, "materials changed or output/remainder storage is full"); return; }
                    // The cursor moves inside the transaction so a failed commit path would revert
                    // it too.
                    job.cursor++; transaction.commit();
                }
                // Claims are recomputed for the steps still ahead.
                reserve(terminal, job, jobs); progress(job); changed(level, jobs);
                var player = requester(terminal, job);
                // Only crafting-table steps are reported to AIInventoryCrafting, and only when the
                // requester is in contact.
                if (player != null && step.machine().equals("craft")) AIInventoryCrafting.crafted(player, step, step.result().copy());
                return;
            }
            dispatch(terminal, job, step, stores, jobs);
        } catch (IllegalStateException error) { pause(terminal, job, error.getMessage()); }
    }

    private static List<ItemStack> products(AIRecipes.Step step) { var result = new ArrayList<>(step.remainders()); result.add(step.result()); return result; }

    /**
     * Rebuilds the recipe input from the stored grid and checks that the current recipe still
     * yields exactly the stored result and remainders. Any recipe type not handled below fails.
     */
    private static boolean validRecipe(ServerLevel level, AIRecipes.Step step) {
        if (step.machine().startsWith("lab:")) return AILaboratory.valid(level, step);
        var holder = level.recipeAccess().byKey(step.recipe()).orElse(null); if (holder == null) return false; var recipe = holder.value();
        if (step.machine().startsWith("machine:") && !AIMachines.valid(step, recipe)) return false;
        ItemStack result;
        if (recipe instanceof CraftingRecipe crafting) {
            var input = CraftingInput.of(step.width(), step.height(), step.grid().stream().map(ItemStack::copy).toList());
            if (!crafting.matches(input, level)) return false; result = crafting.assemble(input);
            // The list equals check is only a shortcut; otherwise each remainder is compared with
            // ItemStack.matches, which covers count and components.
            if (!crafting.getRemainingItems(input).equals(step.remainders())) { var current=crafting.getRemainingItems(input); if(current.size()!=step.remainders().size()) return false; for(int i=0;i<current.size();i++) if(!ItemStack.matches(current.get(i), step.remainders().get(i))) return false; }
        } else if (recipe instanceof SynthesisRecipe synthesis) {
            // Recipes that discover a serum are refused. The assembled count is multiplied by
            // batchCount, so 2 per assembly with batchCount 3 must equal a stored result of 6.
            var input = CraftingInput.of(step.width(), step.height(), step.grid().stream().map(ItemStack::copy).toList()); if (synthesis.discoversSerum || !synthesis.matches(input, level)) return false; var remaining=synthesis.delegate.getRemainingItems(input); if(remaining.size()!=step.remainders().size()) return false; for(int i=0;i<remaining.size();i++) if(!ItemStack.matches(remaining.get(i), step.remainders().get(i))) return false; result = synthesis.assemble(input); result.setCount(result.getCount() * synthesis.batchCount);
        } else if (recipe instanceof StonecutterRecipe cutter) {
            var input = new SingleRecipeInput(step.grid().getFirst()); if (!cutter.matches(input, level)) return false; result = cutter.assemble(input);
        } else if (recipe instanceof AbstractCookingRecipe furnace) {
            var input = new SingleRecipeInput(step.grid().getFirst()); if (!furnace.matches(input, level)) return false; result = furnace.assemble(input);
        } else return false;
        return ItemStack.matches(result, step.result());
    }

    /**
     * Tries workspace machines in index order and uses the first that matches the step, is loaded
     * and is not already holding any job's flight. The step is paused only if none accepts it.
     */
    private static void dispatch(AITerminal terminal, AIProductionData.Job job, AIRecipes.Step step, AIProductionStores stores, List<AIProductionData.Job> jobs) {
        ServerLevel level = (ServerLevel)terminal.getLevel();
        for (var entry : terminal.index.entries()) {
            if (!loadedState(terminal, entry.pos()) || !work(AIStorageIndex.work(level.getBlockState(entry.pos())), step.machine())) continue;
            BlockEntity block = AIProductionStores.loaded(level, entry.pos()); if (block == null) continue;
            // A block with no store handler is identified by position and stamp under the BLOCK
            // kind.
            var source = AIProductionStores.of(block); var ref = source == null ? new AIProductionData.Ref(level.dimension().identifier(), entry.pos(), AIProductionStores.stamp(block), AIProductionData.Ref.BLOCK, "block") : source.ref();
            // Checks every job's flights, not just this one's, so two jobs never share a machine.
            if (jobs.stream().flatMap(other -> other.flights.stream()).anyMatch(flight -> flight.machine().equals(ref))) continue;
            try (var transaction = Transaction.openRoot()) {
                new Journal(job).updateSnapshots(transaction);
                // continue leaves the try block, closing the transaction without commit before the
                // next machine is tried.
                if (!validRecipe(level, step)) continue;
                if (step.machine().startsWith("machine:")) {
                    var profile = AIMachines.profile(step.machine()); if (profile == null || !AIMachines.empty(source, profile) || !stores.take(step.grid(), job, transaction) || !AIMachines.insert(source, profile, step, transaction)) continue;
                } else if (block instanceof SerumProcessor laboratory) {
                    // Skips a laboratory whose automation batch for this requester is still
                    // processing or needs recalibration.
                    var serum = FenviliaRegistries.SERUMS.byId(step.serum()).orElse(null); if (serum == null || laboratory.automationBatch(job.requester) != null && (laboratory.automationBatch(job.requester).processing() || laboratory.automationBatch(job.requester).recalibrate())) continue;
                    if (!stores.take(step.grid(), job, transaction)) continue;
                    var sample = step.grid().getFirst().copy();
                    if (!laboratory.automationStart(job.requester, serum, sample, job.aptitude, transaction)) continue;
                } else if (block instanceof AbstractFurnaceBlockEntity furnace) {
                    // Uses the vanilla slot layout: 0 input, 1 fuel, 2 output. Both input and
                    // output must be empty.
                    if (!furnace.getItem(0).isEmpty() || !furnace.getItem(2).isEmpty()) continue;
                    // Fuel is added only when the fuel slot is empty and the furnace is not lit; a
                    // lit furnace keeps burning its current fuel.
                    boolean fuelNeeded = furnace.getItem(1).isEmpty() && !furnace.getBlockState().getValue(AbstractFurnaceBlock.LIT);
                    var consumed = new ArrayList<>(step.grid()); ItemStack fuel = ItemStack.EMPTY;
                    if (fuelNeeded) { if (!ensureFuel(terminal, job, jobs)) continue; fuel = job.fuels.getFirst().copyWithCount(1); consumed.add(fuel); }
                    if (!stores.take(consumed, job, transaction)) continue;
                    // Inserts one unit of the first grid item, the single furnace input.
                    if (source.handler().insert(0, ItemResource.of(step.grid().getFirst()), 1, transaction) != 1) continue;
                    // usedFuel runs inside the transaction, so a later failure restores the fuel
                    // list through the journal.
                    if (fuelNeeded) { if (source.handler().insert(1, ItemResource.of(fuel), 1, transaction) != 1) continue; usedFuel(job); }
                } else continue;
                // Records which step went to which machine, advances the cursor, commits, and
                // saves. The first success ends the search.
                var flights = new ArrayList<>(job.flights); flights.add(new AIProductionData.Flight(job.cursor, ref)); job.flights = List.copyOf(flights); job.cursor++; transaction.commit(); progress(job); changed(level, jobs); return;
            }
        }
        pause(terminal, job, "waiting for an available or calibrated machine");
    }

    /**
     * Returns true only when the product was moved into storage and the flight was removed. Every
     * other path leaves the flight in place for a later visit.
     */
    private static boolean collect(AITerminal terminal, AIProductionData.Job job, AIProductionData.Flight flight, List<AIProductionData.Job> jobs) {
        // The machine's stamp must equal the one recorded at dispatch, so a block that was
        // replaced is not collected from.
        ServerLevel level = (ServerLevel)terminal.getLevel(); var ref = flight.machine(); if(!loadedState(terminal, ref.pos())) return false; BlockEntity block = AIProductionStores.loaded(level, ref.pos()); if (block == null || !block.hasData(AIProductionData.STAMP) || !block.getData(AIProductionData.STAMP).equals(ref.stamp())) return false;
        var step = job.steps.get(flight.step());
        if (step.machine().startsWith("machine:") && AIMachines.profile(step.machine()) == null) { pause(terminal, job, "machine profile changed or is unavailable; cancel and restart the job"); return false; }
        // A furnace still holding the input but out of fuel gets refuelled instead of collected.
        if (!step.machine().startsWith("machine:") && block instanceof AbstractFurnaceBlockEntity pausedFurnace && !pausedFurnace.getItem(0).isEmpty() && ItemStack.isSameItemSameComponents(pausedFurnace.getItem(0), step.grid().getFirst()) && pausedFurnace.getItem(1).isEmpty() && (!job.fuels.isEmpty() || !pausedFurnace.getBlockState().getValue(AbstractFurnaceBlock.LIT))) {
            // Refuels with one item when it can be reserved; otherwise the job pauses.
            if (ensureFuel(terminal, job, jobs) && reserve(terminal, job, jobs)) {
                var provider=new AIProductionStores(terminal, requester(terminal, job), jobs); var fuelItem=job.fuels.getFirst().copyWithCount(1);
                // Moves exactly one fuel item into slot 1. If taking or inserting fails, the
                // transaction closes uncommitted and nothing changes.
                try(var transaction=Transaction.openRoot()){ new Journal(job).updateSnapshots(transaction); var source=AIProductionStores.of(block); if(provider.take(List.of(fuelItem),job,transaction)&&source.handler().insert(1, ItemResource.of(fuelItem),1,transaction)==1){usedFuel(job); transaction.commit(); changed(level,jobs);} }
            } else pause(terminal, job, "fuel is missing; waiting for inputs");
            // Refuelling never counts as collection, so the flight stays open.
            return false;
        }
        var stores = new AIProductionStores(terminal, requester(terminal, job), jobs);
        try (var transaction = Transaction.openRoot()) {
            new Journal(job).updateSnapshots(transaction);
            ItemStack result;
            if (step.machine().startsWith("machine:")) { var profile = AIMachines.profile(step.machine()); if (profile == null || !AIMachines.extract(AIProductionStores.of(block), profile, step, transaction)) return false; result = step.result(); }
            else if (block instanceof SerumProcessor laboratory) { result = laboratory.automationTake(job.requester, transaction); if (!ItemStack.matches(result, step.result())) return false; }
            else if (block instanceof AbstractFurnaceBlockEntity) {
                // The full result count must come out of the output slot, or nothing is taken.
                var source = AIProductionStores.of(block); if (source.handler().extract(2, ItemResource.of(step.result()), step.result().getCount(), transaction) != step.result().getCount()) return false; result = step.result();
            } else return false;
            // Returning inside the transaction rolls back the extraction, so the product stays in
            // the machine.
            if (!stores.put(List.of(result), transaction)) { pause(terminal, job, "output storage is full"); return false; }
            var flights = new ArrayList<>(job.flights); flights.remove(flight); job.flights = List.copyOf(flights); transaction.commit(); progress(job); return true; }
    }

    /**
     * Clears the pause reason in both places, so a later pause, even with the same reason, starts
     * a new 60-tick wait.
     */
    private static void progress(AIProductionData.Job job) { job.reason = ""; var pause = PAUSES.get(job.id); if (pause != null) { pause.reason = ""; pause.cursor = job.cursor; } }

    /**
     * Sets the job's reason on every call but notifies sparingly. The same reason and step must
     * persist 60 ticks, a report already sent for that reason and step is never repeated, and
     * reports are at least 1200 ticks apart. For example, a pause starting at tick 1000 is
     * reported at 1060, and a new reason at 1100 waits until 2260.
     */
    private static void pause(AITerminal terminal, AIProductionData.Job job, String reason) {
        job.reason = reason; long now = terminal.getLevel().getGameTime(); var pause = PAUSES.computeIfAbsent(job.id, ignored -> new Pause());
        if (!pause.reason.equals(reason) || pause.cursor != job.cursor) { pause.reason = reason; pause.cursor = job.cursor; pause.since = now; }
        if (pause.sent.equals(reason) && pause.reportedCursor == job.cursor || now - pause.since < 60 || pause.last != Long.MIN_VALUE && now - pause.last < 1200) return;
        notice(terminal, job, "Production paused: " + reason + "."); pause.last = now; pause.sent = reason; pause.reportedCursor = job.cursor;
    }

    /**
     * A requester who is online and in contact gets the message now; otherwise it is stored for
     * deliver, keeping at most 256 and dropping the oldest.
     */
    private static void notice(AITerminal terminal, AIProductionData.Job job, String text) {
        ServerPlayer player = terminal.getLevel().getServer().getPlayerList().getPlayer(job.requester);
        if (player != null && terminal.contact(player)) { AIPresentation.signal(player, terminal.chip().get(AIComponents.IDENTITY.get()), text); player.sendSystemMessage(Component.literal(terminal.chip().get(AIComponents.IDENTITY.get()).name() + ": " + text).withColor(terminal.chip().get(AIComponents.IDENTITY.get()).color())); return; }
        var overworld = terminal.getLevel().getServer().overworld(); var notices = new ArrayList<>(overworld.getData(AIProductionData.NOTICES)); if (notices.size() >= 256) notices.removeFirst(); notices.add(new AIProductionData.Notice(job.requester, terminal.productionId(), text)); overworld.setData(AIProductionData.NOTICES, List.copyOf(notices));
    }

    /**
     * Shows and removes stored notices addressed through this terminal once their requester is
     * online and in contact. The rest stay for later.
     */
    private static void deliver(AITerminal terminal) {
        var overworld = terminal.getLevel().getServer().overworld(); var notices = new ArrayList<>(overworld.getData(AIProductionData.NOTICES)); boolean changed = notices.removeIf(notice -> {
            ServerPlayer player = overworld.getServer().getPlayerList().getPlayer(notice.requester()); if (!notice.terminal().equals(terminal.productionId()) || player == null || !terminal.contact(player)) return false; AIPresentation.signal(player, terminal.chip().get(AIComponents.IDENTITY.get()), notice.text()); player.sendSystemMessage(Component.literal(terminal.chip().get(AIComponents.IDENTITY.get()).name() + ": " + notice.text()).withColor(terminal.chip().get(AIComponents.IDENTITY.get()).color())); return true; }); if (changed) overworld.setData(AIProductionData.NOTICES, List.copyOf(notices));
    }

    /**
     * Sums the amounts every job has claimed from this player's inventory slot for items matching
     * the stack.
     */
    public static int reservedPlayer(ServerPlayer player, int slot, ItemStack stack) {
        int amount = 0; for (var job : jobs(player.level())) for (var claim : job.claims) if (claim.source().kind().equals("player") && claim.source().player().equals(player.getUUID()) && claim.slot() == slot && claim.item().matches(stack)) amount += claim.amount(); return amount;
    }

    private AITerminalProduction() {}
}
