package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The conditions the mod offers powers, met as a player meets them: a health share, a looked-at target. */
class HealthAndTargetSessionsTest {
    /**
     * Reads the whole stamina attachment, which prints as {value: N}.
     */
    private static final String STAMINA = "/data get entity @s \"neoforge:attachments\".\"fenvilia:stamina\"\n";

    /**
     * admin max fills the stamina, so the first read can show a full 1000.
     */
    @Test
    void anxietyTakesTheStaminaOnceHealthFallsToHalf() throws Exception {
        // (The rolled body is taken off, so the maximum health is the player's own 20 and the damage lands whole.)
        String out = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + "/superpower add fenvilia:weakness/anxiety Player\n/fenvilia admin max Player\n"
                + "/damage Player 9\n> wait 1\n" + STAMINA + "/damage Player 2\n> wait 1\n" + STAMINA, "--op");
        // At 11 of 20 health (55%) the stamina stays; at 9 (45%) the weakness starts and empties it.
        assertTrue(out.matches("(?s).*Applied 9\\.0 damage to Player\\R.*\\{value: 1000}\\RApplied 2\\.0 damage to Player\\R.*\\{value: 0}.*"), out);
    }

    @Test
    void forcePullTakesOnlyATargetBeyondTwoBlocks() throws Exception {
        // Press, one tick, release: a single short press.
        String pull = "> key fenvilia:special_power/telekinesis#force_pull\n> wait 1\n> release fenvilia:special_power/telekinesis#force_pull\n";
        // The first zombie at x = 2.3 is 1.8 blocks from the player at 0.5, so the pull is
        // refused. The second, at 6.5, is 6 away.
        String out = FenviliaStartTest.run("/superpower add fenvilia:special_power/telekinesis Player\n"
                + "> buy fenvilia:special_power/telekinesis#telekinetic_pulse_dummy\n/summon minecraft:zombie 2.3 64 0.5\n"
                + "> look 2.3 65 0.5\n" + pull + "/kill @e[type=zombie]\n/summon minecraft:zombie 6.5 64 0.5\n> look 6.5 65 0.5\n"
                + pull + "/data get entity @n[type=zombie] Pos\n", "--op");
        assertTrue(out.contains("fenvilia:special_power/telekinesis#force_pull takes no input now"), out);
        Matcher pos = Pattern.compile("Zombie has the following entity data: \\[([\\d.]+)d").matcher(out);
        // Starting at 6.5, a position under 5.5 means the zombie was pulled at least a block
        // closer.
        assertTrue(pos.find() && Double.parseDouble(pos.group(1)) < 5.5, out);
    }
}
