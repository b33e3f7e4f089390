/*
 * Checks that StartingValues.attribute turns a roll in [0, 1) and a non-negative bias into a whole
 * starting attribute, and refuses any other input.
 */
package net.fenvilia.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The first-login roll that turns a uniform random number into a starting attribute. */
class StartingValuesTest {
    @Test
    void biasPushesTheSameRollTowardLowValuesAndNoBiasSpreadsEvenly() {
        assertEquals(0, StartingValues.attribute(0.0, 0.0));
        // With no bias the roll scales onto 0..100: 0.5 gives 50 and 0.999 already reaches 100.
        assertEquals(50, StartingValues.attribute(0.5, 0.0));
        assertEquals(100, StartingValues.attribute(0.999, 0.0));
        int plain = StartingValues.attribute(0.6, 0.0);
        int biased = StartingValues.attribute(0.6, 1.1);
        int strong = StartingValues.attribute(0.6, 5.0);
        // For the same roll of 0.6, raising the bias from 0 to 1.1 to 5.0 must lower the result
        // each time.
        assertTrue(strong < biased && biased < plain, strong + " < " + biased + " < " + plain);
        // A zero roll stays 0 whatever the bias.
        assertEquals(0, StartingValues.attribute(0.0, 5.0));
    }

    @Test
    void rollsOutsideTheUnitIntervalOrNegativeBiasAreRefused() {
        // 1.0 is refused, so the interval is open at the top; NaN fails the range check too.
        assertThrows(IllegalArgumentException.class, () -> StartingValues.attribute(1.0, 0.0));
        assertThrows(IllegalArgumentException.class, () -> StartingValues.attribute(-0.1, 0.0));
        assertThrows(IllegalArgumentException.class, () -> StartingValues.attribute(0.5, -1.0));
        assertThrows(IllegalArgumentException.class, () -> StartingValues.attribute(Double.NaN, 0.0));
    }
}
