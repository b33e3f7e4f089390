/*
 * Exercises cyberpsychosis episodes end to end. Starting an episode fills the player's psychosis
 * state, and stopping it clears that state and gives back effects the episode overrode. Unknown
 * behaviours are refused when an episode is compiled. The tests also check how episode weight and
 * the mean time between episodes follow stability. Starting only succeeds while no other episode
 * is running, so each test stops what it starts.
 */
package net.fenvilia.cybernetics.psychosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** Cyberpsychosis episodes: starting one, its behaviours and what the player is shown, and ending it. */
class CyberpsychosisTest {
    /**
     * Builds an episode with a 600-tick duration, colour 0x112233 and the given start entries,
     * leaving the other nullable slots empty.
     */
    private static Episode episode(String id, int severity, double weight, JsonElement start) {
        return new Episode(id, "Test", severity, weight, 600, null, start, null, null, null, 0x112233, 0.5F, 0.25F);
    }

    @Test
    void anEpisodeShowsItsBehavioursAndTargetUntilItStops() {
        var server = TestGame.server();
        var player = TestGame.player(server, "Psycho", new ArrayList<>());
        var other = TestGame.player(server, "Bystander", new ArrayList<>());
        // The bystander stands 5 blocks away, and its id becomes the episode's target.
        other.setPos(player.getX() + 5, player.getY(), player.getZ());
        // Two behaviour entries; their flags are combined in the state.
        Episode episode = episode("test:blackout", 1, 1, JsonParser.parseString(
                "[{\"type\":\"fenvilia:psychosis_behaviour\",\"behaviour\":\"blackout\"},"
                        + "{\"type\":\"fenvilia:psychosis_behaviour\",\"behaviour\":\"drift\"}]"));
        // Read before starting, so the end tick can be checked as exactly 600 later.
        long now = player.level().getGameTime();
        assertTrue(Cyberpsychosis.start(player, episode));
        var visual = PsychosisState.get(player);
        assertEquals("test:blackout", visual.episode());
        // Both behaviour bits are set together, and no others.
        assertEquals(PsychosisState.BLACKOUT | PsychosisState.DRIFT, visual.flags());
        assertEquals(other.getId(), visual.target());
        assertEquals(0x112233, visual.color());
        // 600 ticks at the default duration multiplier of 1.
        assertEquals(now + 600, visual.until());
        assertTrue(PsychosisState.has(player, PsychosisState.BLACKOUT));
        assertFalse(PsychosisState.has(player, PsychosisState.HIJACKING));
        // Starting the episode also sets the collapsed attachment; stopping it clears the
        // attachment.
        assertTrue(player.getData(PsychosisState.COLLAPSED));
        // One episode at a time.
        assertFalse(Cyberpsychosis.start(player, episode("test:other", 0, 1, null)));

        // After stop, the state equals NONE, and a new episode can start.
        Cyberpsychosis.stop(player);
        assertEquals(PsychosisState.NONE, PsychosisState.get(player));
        assertFalse(player.getData(PsychosisState.COLLAPSED));
        assertTrue(Cyberpsychosis.start(player, episode("test:other", 0, 1, null)));
        // Stopped again so the shared server does not carry a running episode into other tests.
        Cyberpsychosis.stop(player);
    }

    @Test
    void anEpisodeEffectGivesBackTheNeverEndingEffectItOutranked() {
        var player = TestGame.player(TestGame.server(), "Dizzy", new ArrayList<>());
        // A never-ending nausea at amplifier 0 is already active before the episode starts.
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, MobEffectInstance.INFINITE_DURATION, 0));
        assertTrue(Cyberpsychosis.start(player, episode("test:nausea", 0, 1, JsonParser.parseString(
                "[{\"type\":\"fenvilia:episode_effect\",\"effect\":\"minecraft:nausea\",\"amplifier\":1}]"))));
        // The episode's amplifier 1 replaces the existing effect while the episode runs.
        assertEquals(1, player.getEffect(MobEffects.NAUSEA).getAmplifier());
        Cyberpsychosis.stop(player);
        MobEffectInstance restored = player.getEffect(MobEffects.NAUSEA);
        // After stop, the original amplifier 0 and infinite duration are both back.
        assertEquals(0, restored.getAmplifier());
        assertTrue(restored.isInfiniteDuration());
    }

    @Test
    void unknownBehavioursAreRefusedWhenTheEpisodeIsRead() {
        var server = TestGame.server();
        var player = TestGame.player(server, "Psycho", new ArrayList<>());
        Episode bad = episode("test:bad", 0, 1, JsonParser.parseString(
                "[{\"type\":\"fenvilia:psychosis_behaviour\",\"behaviour\":\"levitation\"}]"));
        // The unknown behaviour name is rejected by compile, which throws, rather than being
        // ignored.
        assertThrows(RuntimeException.class, () -> EpisodeProgram.compile(bad, player.registryAccess()));
    }

    @Test
    void severityEasingAndEpisodeSpacingFollowStability() {
        Episode calm = episode("test:calm", 0, 2, null);
        Episode severe = episode("test:severe", 2, 2, null);
        // Severity 0 with weight 2 gives 2 at stability 0. Severity 2 gives 0 at stability -1 and
        // 4.5 at stability 1.5.
        assertEquals(2, Cyberpsychosis.weight(calm, 0), 1e-9);
        assertEquals(0, Cyberpsychosis.weight(severe, -1), 1e-9);
        assertEquals(4.5, Cyberpsychosis.weight(severe, 1.5), 1e-9);
        // The mean spacing is 60 seconds at stability 0, 930 at 20 and 1800 at 90.
        assertEquals(60, Cyberpsychosis.meanSeconds(0), 1e-9);
        assertEquals(60 + 29 * 30, Cyberpsychosis.meanSeconds(20), 1e-9);
        assertEquals(1800, Cyberpsychosis.meanSeconds(90), 1e-9);
        // Severity 3 is refused; 0, 1 and 2 are accepted elsewhere in these tests.
        assertThrows(IllegalArgumentException.class, () -> episode("test:x", 3, 1, null));
        // The same argument list with zero in the later slots, including the colour and both
        // floats, is also refused.
        assertThrows(IllegalArgumentException.class, () -> new Episode("test:x", "X", 0, 1, 600, null, null, null, null, 0, 0, 0F, 0F));
    }
}
