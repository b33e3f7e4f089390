/*
 * Static research rules that join the require-research game rule with the research progress
 * attachment on players and the result attachment on injected entities. When the rule is off,
 * synthesis and prerequisite checks pass. Minigame serums get a game assigned lazily on first
 * request, and that assignment is saved. An injection stores a result on the subject, which a
 * later verifyResult call checks against the subject's live state before marking the serum
 * verified for the researcher.
 */
package net.fenvilia.research;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerRules;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class ResearchService {
    private ResearchService() {
    }

    public static boolean required(ServerPlayer player) {
        return player.level().getGameRules().get(PowerRules.REQUIRE_RESEARCH.get());
    }

    /**
     * Players with no stored progress read as EMPTY, and nothing is written by reading.
     */
    public static ResearchProgress progress(ServerPlayer player) {
        return player.hasData(ResearchData.PROGRESS) ? player.getData(ResearchData.PROGRESS) : ResearchProgress.EMPTY;
    }

    /**
     * Unknown serum IDs throw from orElseThrow. When the rule is on, a serum passes either because
     * it has mode NONE and no discovery recipe, or because it and every serum in its extra
     * requiresUnlocked list are unlocked.
     */
    public static boolean canSynthesize(ServerPlayer player, String serum) {
        RegistryEntries.Serum definition = FenviliaRegistries.SERUMS.byId(serum).orElseThrow();
        return !required(player)
                || (definition.research().mode() == SerumResearch.Mode.NONE
                && !SynthesisRecipe.hasDiscoveryRecipe(player.level(), serum))
                || (progress(player).unlocked().contains(serum)
                && progress(player).unlocked().containsAll(definition.research().requiresUnlocked()));
    }

    /**
     * Ignores the game rule: the extra unlocks must all be present, and a named previous serum
     * must be both unlocked and verified.
     */
    public static boolean knownPrerequisites(ServerPlayer player, String serum) {
        SerumResearch definition = FenviliaRegistries.SERUMS.byId(serum).orElseThrow().research();
        ResearchProgress progress = progress(player);
        return progress.unlocked().containsAll(definition.requiresUnlocked())
                && (definition.previous().isEmpty()
                || (progress.unlocked().contains(definition.previous()) && progress.verified().contains(definition.previous())));
    }

    public static boolean prerequisitesMet(ServerPlayer player, String serum) {
        return !required(player) || knownPrerequisites(player, serum);
    }

    /**
     * Non-minigame serums yield an empty string. The pool follows the iteration order of the
     * research-game registry, and progress is written only when assignGame produced a new state.
     */
    public static String assignedGame(ServerPlayer player, String serum) {
        if (FenviliaRegistries.SERUMS.byId(serum).orElseThrow().research().mode() != SerumResearch.Mode.MINIGAME) {
            return "";
        }
        List<String> pool = FenviliaRegistries.RESEARCH_GAMES.entries().values().stream()
                .map(g -> g.id()).toList();
        ResearchProgress old = progress(player);
        ResearchProgress next = old.assignGame(serum, pool, player.getRandom()::nextInt);
        if (!old.equals(next)) player.setData(ResearchData.PROGRESS, next);
        return next.games().get(serum);
    }

    /**
     * Runs only on the server. It snapshots the subject's current effect attachment so
     * verification can detect a later change to it.
     */
    public static void recordResult(LivingEntity injector, LivingEntity subject, String serum, String outcome) {
        if (subject.level().isClientSide()) return;
        subject.setData(ResearchData.RESULT, new SerumResult(injector.getUUID().toString(), serum, outcome,
                (Integer) PlayerAttachments.get(subject, "fenvilia:serum/effect")));
    }

    /**
     * Rejects results from another level, from a dead subject, from a different researcher, for an
     * unknown serum, or whose effect value has changed since injection.
     */
    public static boolean verifyResult(ServerPlayer researcher, LivingEntity subject) {
        if (subject.level() != researcher.level()
                || !subject.isAlive() || !subject.hasData(ResearchData.RESULT)) return false;
        SerumResult result = subject.getData(ResearchData.RESULT);
        if (!result.qualifies() || !result.researcher().equals(researcher.getUUID().toString())
                || FenviliaRegistries.SERUMS.byId(result.serum()).isEmpty()
                || (Integer) PlayerAttachments.get(subject, "fenvilia:serum/effect") != result.effect()) return false;
        // The subject's current power state must match the recorded outcome
        boolean empowered = subject.entityTags().contains("fenvilia.superhuman");
        // Stable and defective outcomes require the superhuman tag, and depowered requires its
        // absence; for example, a depowered result on a tagged subject fails.
        if (empowered != (result.outcome().equals("stable") || result.outcome().equals("defective"))) return false;
        ResearchProgress old = progress(researcher);
        ResearchProgress next = old.verify(result.serum());
        // Re-verifying an already verified serum still returns true, but it neither writes
        // progress nor sends the message.
        if (!old.equals(next)) {
            researcher.setData(ResearchData.PROGRESS, next);
            researcher.sendOverlayMessage(Component.literal(FenviliaRegistries.SERUMS.byId(result.serum()).orElseThrow().name()
                    + " result verified. Check Research Computer > Stage Progression."));
        }
        return true;
    }
}
