package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FireCadenceTest {
    /**
     * Counts the shots over ticks from to from + ticks - 1.
     */
    private static int shots(FireCadence cadence, long from, int ticks, int rps) {
        int shots = 0;
        for (long tick = from; tick < from + ticks; tick++) if (cadence.advance(tick, rps)) shots++;
        return shots;
    }

    @Test
    void rateIsSpreadOverTicksWithoutBurstingAfterAGap() {
        // 10 rounds a second at 20 ticks a second: the first tick fires, then every other tick.
        FireCadence cadence = new FireCadence();
        // Ticks 100 to 140: tick 100, then the even ticks 102 to 140.
        assertEquals(1 + 20, shots(cadence, 100, 41, 10));
        // Faster than the tick rate still fires at most once per tick.
        assertEquals(40, shots(new FireCadence(), 0, 40, 30));
        // A repeated tick is refused even when the credit would allow a shot.
        assertFalse(cadence.advance(140, 30));
        // After a gap the credit does not build up: it fires once at once, then waits again.
        assertTrue(cadence.advance(500, 10));
        assertFalse(cadence.advance(501, 10));
        assertTrue(cadence.advance(502, 10));
    }

    @Test
    void delayNamesTheTicksUntilTheNextShot() {
        FireCadence cadence = new FireCadence();
        // Without credit, 1 round a second waits 20 ticks; 40 a second still waits 1.
        assertEquals(20, cadence.delay(1));
        assertEquals(1, cadence.delay(40));
        cadence.advance(0, 7);
        cadence.advance(1, 7); // 7 of the 20 credit points gathered
        // 13 points short at 7 a tick: ceil(13 / 7) = 2 ticks.
        assertEquals(2, cadence.delay(7));
    }
}
