/*
 * Builds one `ComputerPage` for the research computer, chosen by tab: 0 serum database, 1 genetic
 * traits, 2 serum research progression, 3 equipment help. Each branch fills an entry name list,
 * optional per-entry states, the selected entry's paragraphs, and a map from paragraph index to
 * color. It then clamps the requested selection into range. The shared tail fills in "info" states
 * where none were set and a default color for each uncolored paragraph. Serum names and details
 * stay hidden as "???" until `ResearchService` progress shows them unlocked, or their recipe is
 * reachable through known prerequisites.
 */
package net.fenvilia.research;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

/** Builds the research computer's page contents from the registries and the player's research progress. */
public final class ResearchComputerData {
    private ResearchComputerData() {}

    /**
     * Only serums with a vial item are listed. Their order, taken from the registry's values, is
     * the order `selected` indexes into on tabs 0 and 2.
     */
    private static java.util.List<RegistryEntries.Serum> serums() {
        return FenviliaRegistries.SERUMS.entries().values().stream().filter(s -> !s.vialItem().isEmpty()).toList();
    }

    private static boolean discovered(ServerPlayer player, RegistryEntries.Serum serum) {
        return ResearchService.progress(player).unlocked().contains(serum.id());
    }

    /**
     * True only for a NONE-mode serum that has required unlocks, whose prerequisites the player
     * knows, and that has no discovery recipe in the level. Such a serum is shown as craftable
     * before it is discovered.
     */
    private static boolean formulaAvailable(ServerPlayer player, RegistryEntries.Serum serum) {
        return serum.research().mode() == SerumResearch.Mode.NONE && !serum.research().requiresUnlocked().isEmpty()
            && ResearchService.knownPrerequisites(player, serum.id()) && !SynthesisRecipe.hasDiscoveryRecipe(player.level(), serum.id());
    }

    private static String label(ServerPlayer player, RegistryEntries.Serum serum) {
        return discovered(player, serum) || formulaAvailable(player, serum) ? serum.name() : "???";
    }

    /**
     * Returns "complete" when unlocked. Otherwise it returns "next" when the formula is available,
     * or when the mode is not NONE and prerequisites are known; anything else is "locked". For
     * example, a BEACON-mode serum with known prerequisites that is not yet unlocked is "next".
     */
    private static String state(ServerPlayer player, RegistryEntries.Serum serum) {
        if (discovered(player, serum)) return "complete";
        var research = serum.research();
        return formulaAvailable(player, serum) || (research.mode() != SerumResearch.Mode.NONE
            && ResearchService.knownPrerequisites(player, serum.id())) ? "next" : "locked";
    }

    /**
     * The color is keyed by `paragraphs.size()` before the add, which is exactly the index the new
     * paragraph receives. Paragraphs added with a plain `add` get no entry and fall back to the
     * default color.
     */
    private static void accent(java.util.List<String> paragraphs, Map<Integer, Integer> colors, String text, int color) {
        colors.put(paragraphs.size(), color);
        paragraphs.add(text);
    }

    /**
     * Tabs outside 0–3 throw. `selected` is clamped, so 99 with 5 entries gives 4 and -2 gives 0;
     * the clamped value is returned in the page. `container` is passed through unchanged.
     */
    public static ComputerPage page(ServerPlayer player, int container, int tab, int selected) {
        if (tab < 0 || tab > 3) throw new IllegalArgumentException("Invalid computer tab");
        var names = new ArrayList<String>();
        var paragraphs = new ArrayList<String>();
        var states = new ArrayList<String>();
        var colors = new HashMap<Integer, Integer>();
        String title;
        if (tab == 0) {
            var entries = serums();
            entries.forEach(s -> { names.add(label(player, s)); states.add(state(player, s)); });
            selected = clamp(selected, names.size());
            var serum = entries.get(selected);
            title = label(player, serum);
            if (discovered(player, serum) || formulaAvailable(player, serum)) {
                // Green marks a discovered formula; blue marks one that is only available as a
                // recipe.
                accent(paragraphs, colors, discovered(player, serum) ? "Formula discovered" : "Recipe available: synthesize this serum to discover it",
                    discovered(player, serum) ? 0x18734D : 0x146CBA);
                accent(paragraphs, colors, "Synthesizer output: " + itemName(serum.vialItem()), 0x155B65);
                if (discovered(player, serum)) accent(paragraphs, colors, "Possible outcomes: " + String.join(", ", serum.outcomes()), 0x80531A);
                if (serum.research().mode() == SerumResearch.Mode.INITIAL) paragraphs.add("First discovery: process each source at the Potion Research Station, then combine all processed pieces in the Serum Synthesizer.");
                // Scans every recipe in the level for a `SynthesisRecipe` of this serum, adding
                // one "Recipe:" paragraph per match. Each ingredient shows up to 8 distinct item
                // names joined with " / ", or "???" if it has no items.
                for (var recipeHolder : player.level().recipeAccess().getRecipes()) if (recipeHolder.value() instanceof SynthesisRecipe recipe && recipe.serum.equals(serum.id())) {
                    var ingredients = recipe.delegate.placementInfo().ingredients().stream()
                        .map(ing -> ing.items().map(h -> new ItemStack(h).getHoverName().getString()).distinct().limit(8).reduce((a, b) -> a + " / " + b).orElse("???")).toList();
                    paragraphs.add("Recipe: " + String.join(" + ", ingredients));
                }
                if (!serum.recipeHint().isEmpty()) accent(paragraphs, colors, "Crafting hint: " + serum.recipeHint(), 0x80531A);
                if (discovered(player, serum)) {
                    accent(paragraphs, colors, "Description", 0x155B65);
                    // Reads the serum's hex color, with or without "#": "#80531A" becomes
                    // 0x80531A. Each blank-line-separated description paragraph is drawn in that
                    // color.
                    int color = Integer.parseInt(serum.color().replace("#", ""), 16);
                    for (String paragraph : serum.description().split("\\n\\n")) accent(paragraphs, colors, paragraph, color);
                }
            } else paragraphs.add("???");
        } else if (tab == 1) {
            var definitions = GeneticResearch.definitions();
            // Names are prefixed "+ " when researched and "- " otherwise. States here are only
            // "complete" or "next", never "locked".
            definitions.forEach(d -> { var done = GeneticResearch.researched(player, d.id()); names.add((done ? "+ " : "- ") + d.name()); states.add(done ? "complete" : "next"); });
            selected = clamp(selected, names.size());
            var d = definitions.get(selected); title = d.name();
            accent(paragraphs, colors, GeneticResearch.researched(player, d.id()) ? "Research complete" : "Not yet researched", GeneticResearch.researched(player, d.id()) ? 0x18734D : 0x146CBA);
            paragraphs.add("Required: " + d.threshold() + ". Development and temporary attribute bonuses do not count.");
            paragraphs.add("Experiment: " + d.experiment());
            paragraphs.add("Hold a Genetic Analyzer or P.O.Y.H.U.G in either hand. Aim the Analyzer at the subject within 16 blocks while the experiment happens; P.O.Y.H.U.G observes yourself. Scan that same subject within 10 seconds (200 ticks). No experiment selection is needed.");
            paragraphs.add("P.O.Y.H.U.G shows your developed stats, powers and injuries, not raw genetics. The Analyzer masks unresearched traits on other subjects. Extraction requires this trait; isolation requires all fifteen.");
            if (d.id().equals("saturation")) paragraphs.add("For self-research, keep P.O.Y.H.U.G in your offhand while eating, then use it in your main hand to scan yourself within 10 seconds. Eating first and only equipping the device afterwards does not count.");
            if (d.id().equals("jump_boost")) paragraphs.add("For yourself, hold P.O.Y.H.U.G before jumping and scan within 10 seconds. For mobs, observe a change in block Y-level with the Analyzer, either up or down, then scan that mob. Walking over uneven terrain is enough; no special power is needed. The subject's raw Jump Boost gene must be at least 50%.");
        } else if (tab == 2) {
            // Leaves out serums that are NONE-mode with no required unlocks, because those have no
            // research step to show.
            var entries = serums().stream().filter(s -> s.research().mode() != SerumResearch.Mode.NONE || !s.research().requiresUnlocked().isEmpty()).toList();
            entries.forEach(s -> { names.add(label(player, s)); states.add(state(player, s)); });
            selected = clamp(selected, names.size());
            var serum = entries.get(selected); var research = serum.research(); title = label(player, serum);
            // The header has three cases, checked in order: discovered (green), "next" state
            // (blue), otherwise not discovered (grey).
            accent(paragraphs, colors, discovered(player, serum) ? "Formula discovered" : state(player, serum).equals("next") ? "Next available research" : "Formula not yet discovered",
                discovered(player, serum) ? 0x18734D : state(player, serum).equals("next") ? 0x146CBA : 0x667278);
            if (!research.previous().isEmpty()) {
                // The predecessor ID must exist in the serum registry, or `orElseThrow` fails the
                // page build. Its verification hint depends on whether the predecessor's type is
                // "fenvilia".
                var previous = FenviliaRegistries.SERUMS.byId(research.previous()).orElseThrow();
                paragraphs.add("Predecessor: " + label(player, previous));
                accent(paragraphs, colors, ResearchService.progress(player).verified().contains(previous.id()) ? "Successful predecessor result verified" :
                    previous.type().equals("fenvilia") ? "Have a subject survive the predecessor serum, then scan the SAME subject. Genetic defects count; there is no scan deadline."
                    : "Successfully remove powers using the predecessor serum, then scan the SAME subject. There is no scan deadline for serum results.",
                    ResearchService.progress(player).verified().contains(previous.id()) ? 0x18734D : 0x80531A);
            }
            for (String required : research.requiresUnlocked()) {
                var requiredSerum = FenviliaRegistries.SERUMS.byId(required).orElseThrow();
                // Each required serum is listed with its discovered status, taken from the
                // unlocked set.
                boolean known = ResearchService.progress(player).unlocked().contains(required);
                accent(paragraphs, colors, "Additional formula required: " + label(player, requiredSerum) + (known ? " (discovered)" : " (not yet discovered)"),
                    known ? 0x18734D : 0x80531A);
            }
            switch (research.mode()) {
                case INITIAL -> {
                    paragraphs.add("Process the following sources independently in the Potion Research Station. Each source has its own permanent random reagent. Wrong guesses consume one source and reagent and reveal one new letter.");
                    research.pieces().forEach(p -> paragraphs.add(FormulaResearch.sourceExample(p).getHoverName().getString()));
                    if (research.pieces().stream().anyMatch(p -> !p.sourceEntityType().isEmpty()))
                        paragraphs.add("Blood sources: extract blood from the specified creature with an empty syringe, then craft the blood syringe with an empty vial. The donor type must match exactly.");
                    paragraphs.add("Combine all authentic processed pieces in the Serum Synthesizer to discover the formula. Afterwards use its regular recipe.");
                }
                case FIXED_REAGENT -> paragraphs.add("Physical experiment: put the preceding serum vial and " + itemName(research.reagent()) + " in the Potion Research Station. The source selects this formula automatically. Experiment consumes one of each only on success, discovers the normal synthesis recipe and gives one vial of the unlocked serum on first completion. No randomized instrument experiment is required.");
                case BEACON -> paragraphs.add("Expose the predecessor vial to an active beacon for " + research.exposureTicks() + " ticks in the Beacon Exposure Holder. No randomized instrument experiment is required.");
                case MINIGAME -> {
                    ResearchService.progress(player);
                    if (ResearchService.knownPrerequisites(player, serum.id())) {
                        // The assigned instrument is looked up only after prerequisites are known,
                        // and must exist in the research game registry. If its instrument ID is
                        // not a registered block, a note is added but the assignment still stands.
                        var assignedId = ResearchService.assignedGame(player, serum.id());
                        var assigned = FenviliaRegistries.RESEARCH_GAMES.byId(assignedId).orElseThrow();
                        accent(paragraphs, colors, "Assigned instrument: " + assigned.name(), 0x146CBA);
                        if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(Identifier.parse(assigned.instrument())))
                            paragraphs.add("This instrument is scheduled for a later development stage. Its assignment remains unchanged.");
                        paragraphs.add("Instrument assignment is permanent. Reopening generates a new puzzle. Mistakes are unlimited and untimed; the sample is consumed only on success. First completion gives one vial of the unlocked serum.");
                    } else paragraphs.add("Verify the predecessor result to reveal the assigned instrument.");
                }
                // A NONE-mode page adds its text only when the formula is available or discovered;
                // otherwise only the header and requirements show.
                case NONE -> { if (formulaAvailable(player, serum) || discovered(player, serum)) paragraphs.add("Recipe available in the Serum Database. Combine its listed ingredients in the Serum Synthesizer; no separate experiment or result verification is required."); }
            }
        } else {
            // Tab 3 is a fixed list of [name, text] pairs. Research game instruments are inserted
            // between the Genetic Isolator and the Beacon Exposure Holder. An instrument with
            // empty instructions gets generated text naming its instrument ID.
            var entries = new ArrayList<List<String>>();
            entries.add(List.of("Potion Research Station", "Insert a source and candidate reagent. Experiment processes a correct initial source; an incorrect initial guess reveals one letter. For the fixed Fenvilia follow-up, select Fenvilia and combine the Prototype vial with Fermented Spider Eye after verifying a successful Prototype result. Invalid fixed-experiment submissions consume nothing. Knowledge and inputs are private to each researcher."));
            entries.add(List.of("Serum Synthesizer", "Combine the authenticated first-formula pieces, or insert normal recipe ingredients and select Craft. Research bypass never bypasses ingredients."));
            entries.add(List.of("Research Computer", "Read your discovered serum database, genetic experiments and research progress. Research completes automatically; no Claim action is required."));
            entries.add(List.of("Genetic Analyzer", "Hold in either hand and aim at a subject within 16 blocks to observe experiments, then scan that subject within 10 seconds. Serum-result scans have no deadline. Biological Aptitude reveals special powers."));
            entries.add(List.of("P.O.Y.H.U.G", "Hold in either hand to observe experiments. Use in the main hand to scan yourself. Displays your developed stats, powers and injuries without raw genetics. For Saturation, keep it in your offhand while eating and then scan yourself within 10 seconds."));
            entries.add(List.of("Genetic Extractor", "Extract only researched genetic traits. Zero-valued traits yield no nucleotide."));
            entries.add(List.of("Genetic Isolator", "Requires all fifteen genetic traits researched. Biological Aptitude retains its maximum-stamina exemption."));
            for (var instrument : FenviliaRegistries.RESEARCH_GAMES.entries().values())
                entries.add(List.of(instrument.name(), instrument.instructions().isEmpty()
                    ? "Research instrument: " + instrument.instrument() + ". Assigned through serum progression. This instrument is scheduled for a later development stage."
                    : instrument.instructions()));
            entries.add(List.of("Beacon Exposure Holder", "Place directly above an active beacon in its vertical beam, with an unobstructed path to the sky. Insert the required preceding serum vial and select Start. Gamma requires 1200 continuous ticks using Fenvilia V. An inactive or blocked beam resets exposure. Closing, removing the sample or changing research cancels it and returns the sample. The vial is consumed only when research succeeds."));
            // This branch adds no states, which the tail below handles.
            entries.forEach(e -> names.add(e.getFirst()));
            selected = clamp(selected, names.size());
            title = entries.get(selected).getFirst(); paragraphs.add(entries.get(selected).get(1));
        }
        // Only tab 3 reaches this with empty states, since the other tabs add one state per name.
        // It gets "info" for every entry.
        if (states.isEmpty()) states.addAll(Collections.nCopies(names.size(), "info"));
        // Produces exactly one color per paragraph, defaulting to 0x17262B where `accent` set
        // none.
        var paragraphColors = IntStream.range(0, paragraphs.size()).mapToObj(i -> colors.getOrDefault(i, 0x17262B)).toList();
        return new ComputerPage(container, tab, selected, title, names, paragraphs, states, paragraphColors);
    }

    /**
     * An empty list has no valid index, so it throws instead of returning -1. Otherwise the index
     * is pinned into [0, count - 1].
     */
    private static int clamp(int index, int count) {
        if (count == 0) throw new IllegalStateException("Empty research registry");
        return Math.max(0, Math.min(index, count - 1));
    }
    /**
     * Resolves a registry item ID to its display name through an `ItemStack`; a malformed ID makes
     * `Identifier.parse` throw.
     */
    private static String itemName(String id) {
        return new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).getHoverName().getString();
    }
}
