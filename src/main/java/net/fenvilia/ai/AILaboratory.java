/*
 * Builds recipe-like entries for serum vials that the player can make in laboratory machines, and
 * re-checks such steps against current registry data. entries scans every serum and keeps those
 * whose vial is the target item and which are unlocked and synthesizable. Modes that need a
 * machine get one: fixed IDs for the reagent and beacon modes, and otherwise the instrument of the
 * research game recorded for the player. The previous serum's vial, plus a reagent in
 * fixed-reagent mode, forms a one-column grid. valid later checks a step's sample, result, machine
 * and grid size against the serum's mode.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.research.PhysicalResearch;
import net.fenvilia.research.ResearchProgress;
import net.fenvilia.research.ResearchService;
import net.fenvilia.research.SerumResearch;

public final class AILaboratory {
    public static List<AIRecipes.Entry> entries(ServerPlayer player, ItemStack target) {
        ArrayList<AIRecipes.Entry> result = new ArrayList<>();
        ResearchProgress progress = ResearchService.progress(player);
        for (RegistryEntries.Serum serum : FenviliaRegistries.SERUMS.entries().values()) {
            // Serums with no vial item, not yet unlocked or not synthesizable by this player give
            // no entry.
            if (serum.vialItem().isEmpty() || !progress.unlocked().contains(serum.id())
                    || !ResearchService.canSynthesize(player, serum.id())) continue;
            Item output = BuiltInRegistries.ITEM.getValue(Identifier.parse(serum.vialItem()));
            if (!target.is(output)) continue;
            SerumResearch research = serum.research();
            // NONE and INITIAL modes have no laboratory step, so they give no entry.
            if (research.mode() == SerumResearch.Mode.NONE
                    || research.mode() == SerumResearch.Mode.INITIAL) continue;
            String machine;
            if (research.mode() == SerumResearch.Mode.FIXED_REAGENT) {
                machine = "fenvilia:potion_research_station";
            } else if (research.mode() == SerumResearch.Mode.BEACON) {
                machine = "fenvilia:beacon_exposure_holder";
            } else {
                // Uses the game recorded in the player's progress for this serum; the serum is
                // skipped when the lookup finds no registered game.
                RegistryEntries.ResearchGame game = FenviliaRegistries.RESEARCH_GAMES
                        .get(progress.games().getOrDefault(serum.id(), "")).orElse(null);
                if (game == null) continue;
                machine = game.instrument();
            }
            RegistryEntries.Serum previous = FenviliaRegistries.SERUMS.byId(research.previous()).orElse(null);
            // The previous serum's vial is the required input, so a missing previous serum or vial
            // gives no entry.
            if (previous == null || previous.vialItem().isEmpty()) continue;
            ArrayList<Optional<Ingredient>> grid = new ArrayList<>();
            grid.add(Optional.of(Ingredient.of(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(previous.vialItem())))));
            if (research.mode() == SerumResearch.Mode.FIXED_REAGENT)
                grid.add(Optional.of(Ingredient.of(BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(research.reagent())))));
            // Recipe id is derived from the serum id, for example "fenvilia:ai_processing/" plus
            // "a/b" for serum "a:b". Its grid is one column wide and 1 or 2 rows tall.
            result.add(new AIRecipes.Entry(ResourceKey.create(Registries.RECIPE,
                    Identifier.parse("fenvilia:ai_processing/" + serum.id().replace(':', '/'))), null,
                    "lab:" + machine, serum.id(), 0, grid.size(), 1, List.copyOf(grid),
                    new ItemStack(output)));
        }
        return result;
    }

    public static boolean valid(ServerLevel level, AIRecipes.Step step) {
        RegistryEntries.Serum serum = FenviliaRegistries.SERUMS.byId(step.serum()).orElse(null);
        // The first grid stack must pass PhysicalResearch.matchesSample for the serum, and the
        // result must be the serum's vial item.
        if (serum == null || step.grid().isEmpty()
                || !PhysicalResearch.matchesSample(step.grid().getFirst(), serum)
                || !step.result().is(BuiltInRegistries.ITEM.getValue(
                        Identifier.parse(serum.vialItem())))) return false;
        // FIXED_REAGENT requires the research station and two cells with the reagent second.
        // MINIGAME accepts any registered game's instrument with one cell, not only the player's.
        // BEACON requires the exposure holder with one cell. Every other mode fails.
        return switch (serum.research().mode()) {
            case FIXED_REAGENT -> step.machine().equals("lab:fenvilia:potion_research_station") &&
                    step.grid().size() == 2 && step.grid().get(1).is(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(serum.research().reagent())));
            case MINIGAME -> step.grid().size() == 1 && FenviliaRegistries.RESEARCH_GAMES.entries().values()
                    .stream().anyMatch(game -> step.machine().equals("lab:" + game.instrument()));
            case BEACON -> step.machine().equals("lab:fenvilia:beacon_exposure_holder") && step.grid().size() == 1;
            default -> false;
        };
    }

    private AILaboratory() {
    }
}
