/*
 * Runs a multi-step crafting plan straight against a player's inventory for a Technician AI
 * implant, one recipe execution per attempt. start checks the endpoint, the plan and a nearby
 * table, then stores a Job under the player's UUID in the shared ACTIVE map. The server tick
 * listener retries each due job every 5 game ticks. tick re-checks the implant, the endpoint and
 * the player's controls, and finds a crafting table when a step needs one. It then calls execute,
 * which simulates the craft on copied stacks and writes back only the slots that changed. A failed
 * step pauses the job with a reason rather than ending it; logout, death, server stop or a changed
 * implant remove it.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.cybernetics.CyberneticStation;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;

public final class AIInventoryCrafting {
    /**
     * Holds at most one job per player UUID; insertion order decides which jobs the per-tick
     * budget reaches first.
     */
    private static final Map<UUID, Job> ACTIVE = new LinkedHashMap<>();

    /**
     * step is the index of the next plan step to run, next is the game time of the next attempt,
     * searchAfter limits how often a table is searched for, table is the cached table position,
     * and reason is the current pause text (empty while running).
     */
    private static final class Job {
        final ServerPlayer player;
        final AIEndpoint.Ref endpoint;
        final AIRecipes.Plan plan;
        int step;
        long next;
        long searchAfter;
        BlockPos table;
        String reason = "";

        Job(ServerPlayer p, AIEndpoint e, AIRecipes.Plan plan) {
            player = p;
            endpoint = e.ref();
            this.plan = plan;
            // The first attempt happens 5 game ticks after the job is created.
            next = p.level().getGameTime() + 5;
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            int budget = 32;
            // Iterates over a copy because tick can remove jobs from ACTIVE while the loop runs.
            for (Job job : List.copyOf(ACTIVE.values())) {
                if (job.player.level().getServer() != e.getServer()
                        || job.player.level().getGameTime() < job.next) continue;
                job.next = job.player.level().getGameTime() + 5;
                tick(job);
                // At most 32 jobs get an attempt per server tick; skipped jobs keep their old next
                // value, so they stay due on the following tick.
                if (--budget == 0) break;
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> ACTIVE.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> ACTIVE.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            ACTIVE.clear();
            AIRecipes.clear();
        });
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent e) -> {
            // A null player means the sync goes to every player after a datapack reload, not to
            // one joining player, so cached recipe data is dropped only then.
            if (e.getPlayer() == null) AIRecipes.clear();
        });
    }

    /**
     * Returns no lines unless the player's job belongs to this endpoint. For example, at step 2 of
     * 5 it shows "Crafting: 2/5 recipes" plus the name of the third step's result, and a "Paused:"
     * line while reason is set.
     */
    public static List<String> hud(ServerPlayer p, AIEndpoint.Ref source) {
        Job j = busy(p) ? ACTIVE.get(p.getUUID()) : null;
        if (j == null || !j.endpoint.equals(source)) return List.of();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Crafting: " + j.step + "/" + j.plan.steps().size() + " recipes");
        if (j.step < j.plan.steps().size())
            lines.add("Now: " + j.plan.steps().get(j.step).result().getHoverName().getString());
        if (!j.reason.isEmpty()) lines.add("Paused: " + j.reason);
        return List.copyOf(lines);
    }

    public static String status(ServerPlayer p) {
        Job j = busy(p) ? ACTIVE.get(p.getUUID()) : null;
        return j == null
                ? "No inventory crafting job."
                : "Inventory crafting: " + j.step + "/" + j.plan.steps().size() + " steps" +
                (j.reason.isEmpty() ? "." : "; paused: " + j.reason + ".");
    }

    /**
     * A job stays valid only for the same ServerPlayer object, not removed, whose chip is owned by
     * that player, has the job's identity and sits in the job's dimension. A respawned player is a
     * new object, so the old job no longer matches.
     */
    private static boolean sameImplant(Job job, ServerPlayer player) {
        ItemStack chip = AIImplant.chip(player);
        return job.player == player && !player.isRemoved() &&
                AIComponents.ownedBy(chip, player.getUUID()) &&
                chip.get(AIComponents.IDENTITY.get()).id().equals(job.endpoint.identity()) &&
                player.level().dimension().identifier().equals(job.endpoint.dimension());
    }

    /**
     * Has a side effect: a job that no longer matches its implant is removed here, so hud and
     * status never show stale jobs.
     */
    public static boolean busy(ServerPlayer p) {
        Job job = ACTIVE.get(p.getUUID());
        if (job != null && !sameImplant(job, p)) {
            ACTIVE.remove(p.getUUID());
            return false;
        }
        return job != null;
    }

    public static String start(ServerPlayer player, AIEndpoint endpoint, AIRecipes.Plan plan) {
        if (!endpoint.implant() || !endpoint.available() ||
                !endpoint.identity().roles().contains(AIIdentity.Kind.TECHNICIAN))
            return "Inventory crafting requires an active Technician implant.";
        if (!plan.complete() || plan.steps().isEmpty())
            return "Materials are missing or this recipe is unsupported.";
        if (busy(player))
            return "An inventory crafting job is already active. Ask for status or cancel it first.";
        // The table check runs only if some step needs a table. The position is not stored here;
        // tick finds it again.
        if (plan.steps().stream().anyMatch(AIRecipes.Step::table) && !tableNear(player))
            return "A crafting table is required within 4 blocks (no line of sight required).";
        AIAwareness.session(endpoint);
        ACTIVE.put(player.getUUID(), new Job(player, endpoint, plan));
        return "Started " + plan.produced() + " " + plan.target().getHoverName().getString() + "; " +
                plan.steps().size() + " recipe executions.";
    }

    /**
     * A job is cancelled only by the endpoint that owns it. Steps already done were committed to
     * the inventory, so their products stay.
     */
    public static String cancel(ServerPlayer player, AIEndpoint endpoint) {
        Job j = ACTIVE.get(player.getUUID());
        if (j == null || !j.endpoint.equals(endpoint.ref()))
            return "No inventory crafting job for this AI.";
        ACTIVE.remove(player.getUUID());
        return "Inventory crafting cancelled. Completed products remain in your inventory.";
    }

    private static boolean loaded(ServerPlayer player, BlockPos pos) {
        // Block to chunk coordinates by shifting 4 bits; getChunkNow returns null for chunks that
        // are not loaded and does not load them.
        return player.level().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static boolean validTable(ServerPlayer player, BlockPos pos) {
        // The squared distance limit of 16 means at most 4 blocks from the player's position to
        // the table's centre. Corner positions of the search cube can therefore still fail.
        return pos != null && pos.getCenter().distanceToSqr(player.position()) <= 16 &&
                loaded(player, pos) && player.level().getBlockState(pos).is(Blocks.CRAFTING_TABLE);
    }

    private static BlockPos findTable(ServerPlayer player) {
        BlockPos base = player.blockPosition();
        // Scans a 9×9×9 cube (729 positions) and returns the first valid one. betweenClosed reuses
        // one mutable position, which is why the match is copied with immutable().
        for (BlockPos p : BlockPos.betweenClosed(
                base.offset(-4, -4, -4), base.offset(4, 4, 4))) {
            if (validTable(player, p)) return p.immutable();
        }
        return null;
    }

    public static boolean tableNear(ServerPlayer player) {
        return findTable(player) != null;
    }

    private static void tick(Job job) {
        ServerPlayer player = job.player;
        // Checks run in this order: player alive with the same implant, AI endpoint reachable,
        // controls free, table present, craft. Any failure ends the attempt before the step index
        // moves.
        if (!player.isAlive() || !sameImplant(job, player)) {
            ACTIVE.remove(player.getUUID());
            return;
        }
        Optional<AIEndpoint> endpoint = AIEndpoint.nearby(player).stream()
                .filter(e -> e.ref().equals(job.endpoint) && e.available()).findFirst();
        if (endpoint.isEmpty()) {
            // Sets the reason directly rather than calling pause, so going offline sends no
            // message.
            job.reason = "AI offline";
            return;
        }
        if (StasisControl.itemsBlocked(player) || player.hasEffect(SerumEffects.FROZEN) ||
                CyberneticStation.phase(player) != 0) {
            pause(job, endpoint.get(), "controls blocked");
            return;
        }
        AIRecipes.Step step = job.plan.steps().get(job.step);
        // The cached table is checked again on every attempt. A new search runs at most once per
        // 20 game ticks, so the attempts in between that fail just pause again.
        if (step.table() && !validTable(player, job.table)) {
            if (player.level().getGameTime() >= job.searchAfter) {
                job.searchAfter = player.level().getGameTime() + 20;
                job.table = findTable(player);
            }
            if (!validTable(player, job.table)) {
                pause(job, endpoint.get(), "crafting table needed within 4 blocks");
                return;
            }
        }
        // An empty string from execute means the step succeeded.
        String error = execute(player, step);
        if (!error.isEmpty()) {
            pause(job, endpoint.get(), error);
            return;
        }
        // Clearing the reason lets a later pause with the same text notify again.
        job.reason = "";
        if (++job.step == job.plan.steps().size()) {
            ACTIVE.remove(player.getUUID());
            AIAwareness.clearWork(player.getUUID(), job.endpoint);
            notify(player, endpoint.get(),
                    "Finished " + job.plan.produced() + " " + job.plan.target().getHoverName().getString() + ".");
        }
    }

    /**
     * Sends a message only when the reason changes, so a blocked job retrying every 5 ticks does
     * not repeat itself.
     */
    private static void pause(Job job, AIEndpoint endpoint, String reason) {
        if (!job.reason.equals(reason))
            notify(job.player, endpoint,
                    "Crafting paused: " + reason + ". I will retry when it is available.");
        job.reason = reason;
    }

    private static void notify(ServerPlayer player, AIEndpoint endpoint, String text) {
        AIAwareness.notify(player, endpoint, text);
    }

    /**
     * Removes one matching item from the first slot whose count is above the count reserved for
     * that slot index. For example, a slot holding 3 with 3 reserved is skipped. This changes only
     * the given list; player is used just for the reservation lookup.
     */
    private static boolean take(ServerPlayer player, List<ItemStack> inventory, ItemStack sample) {
        for (int n = 0; n < inventory.size(); n++) {
            ItemStack s = inventory.get(n);
            if (s.getCount() > AITerminalProduction.reservedPlayer(player, n, s) &&
                    AIRecipes.same(s, sample)) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Tops up matching non-empty stacks first, then fills empty slots. When it returns false the
     * list may be partly filled, but execute then discards that list.
     */
    private static boolean put(List<ItemStack> inventory, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (ItemStack s : inventory) {
            if (!s.isEmpty() && AIRecipes.same(s, remaining)) {
                // Math.max(0, …) keeps an over-full stack from giving a negative amount. Example:
                // 10 incoming into a stack of 60 with a maximum of 64 moves 4 and leaves 6.
                int n = Math.min(remaining.getCount(), Math.max(0, s.getMaxStackSize() - s.getCount()));
                s.grow(n);
                remaining.shrink(n);
                if (remaining.isEmpty()) return true;
            }
        }
        for (int n = 0; n < inventory.size(); n++) {
            if (inventory.get(n).isEmpty()) {
                int amount = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                inventory.set(n, remaining.copyWithCount(amount));
                remaining.shrink(amount);
                if (remaining.isEmpty()) return true;
            }
        }
        return remaining.isEmpty();
    }

    public static String execute(ServerPlayer player, AIRecipes.Step step) {
        // The recipe is looked up again by key because the plan may have been built before a
        // datapack reload.
        RecipeHolder<?> holder = player.level().recipeAccess().byKey(step.recipe()).orElse(null);
        if (!(holder != null && holder.value() instanceof CraftingRecipe recipe))
            return "recipe changed; cancel and request a new plan";
        if (player.level().getGameRules().get(GameRules.LIMITED_CRAFTING) &&
                !player.getRecipeBook().contains(holder.id()))
            return "recipe is not unlocked";
        List<ItemStack> before = AIRecipes.inventory(player);
        ArrayList<ItemStack> next = new ArrayList<>();
        // next holds copies, so take and put never touch the stacks in before, which is kept for
        // the later comparisons.
        before.forEach(s -> next.add(s.copy()));
        // Each non-empty grid cell takes exactly one item from the simulated inventory.
        for (ItemStack ingredient : step.grid()) {
            if (!ingredient.isEmpty() && !take(player, next, ingredient))
                return "materials changed or are missing";
        }
        // The input is built from the plan's grid, not from the stacks that were taken, so matches
        // confirms the recipe still accepts the planned ingredients.
        CraftingInput input = CraftingInput.of(step.width(), step.height(),
                step.grid().stream().map(ItemStack::copy).toList());
        if (!recipe.matches(input, player.level()))
            return "recipe no longer matches";
        ItemStack result;
        NonNullList<ItemStack> remainders;
        // Recipe code that asks for the crafting player sees this player during assemble; finally
        // resets it even if assembly throws.
        CommonHooks.setCraftingPlayer(player);
        try {
            result = recipe.assemble(input);
            remainders = recipe.getRemainingItems(input);
        } finally {
            CommonHooks.setCraftingPlayer(null);
        }
        // The output must equal the planned result exactly (item, count and components), or the
        // step fails.
        if (!ItemStack.matches(result, step.result()))
            return "recipe output changed; request a new plan";
        if (!put(next, result)) return "inventory is full";
        for (ItemStack remainder : remainders)
            if (!put(next, remainder)) return "no space for crafting remainders";
        // If the first 36 live slots differ from the snapshot, nothing is written.
        for (int n = 0; n < 36; n++) {
            if (!ItemStack.matches(before.get(n), player.getInventory().getItem(n)))
                return "inventory changed during crafting";
        }
        // Only slots that differ are written, so unchanged stacks keep their object identity.
        for (int n = 0; n < 36; n++) {
            if (!ItemStack.matches(before.get(n), next.get(n)))
                player.getInventory().setItem(n, next.get(n));
        }
        player.getInventory().setChanged();
        // Side effects fire only after the inventory is committed; after that both the inventory
        // menu and the open menu are synced.
        crafted(player, step, result);
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        return "";
    }

    /**
     * Fire the side effects of a player-driven craft: crafted-by callbacks, the crafting event,
     * the recipe-crafted trigger and, for non-special recipes, recipe unlocks.
     */
    static void crafted(ServerPlayer player, AIRecipes.Step step, ItemStack result) {
        // orElseThrow relies on execute having already resolved this key as a CraftingRecipe.
        RecipeHolder<?> holder = player.level().recipeAccess().byKey(step.recipe()).orElseThrow();
        CraftingRecipe recipe = (CraftingRecipe) holder.value();
        result.onCraftedBy(player, result.getCount());
        // TransientCraftingContainer needs a menu; this one is never valid and refuses quick
        // moves, so it only serves to carry the grid.
        AbstractContainerMenu inert = new AbstractContainerMenu(null, -1) {
            @Override
            public boolean stillValid(Player p) {
                return false;
            }

            @Override
            public ItemStack quickMoveStack(Player p, int slot) {
                return ItemStack.EMPTY;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(inert, step.width(), step.height());
        // The grid is filled with copies of the planned ingredients, not the stacks that were
        // consumed.
        for (int n = 0; n < step.grid().size(); n++) grid.setItem(n, step.grid().get(n).copy());
        EventHooks.firePlayerCraftingEvent(player, result, grid);
        player.triggerRecipeCrafted(holder, step.grid());
        if (!recipe.isSpecial()) player.awardRecipes(List.of(holder));
    }

    private AIInventoryCrafting() {
    }
}
