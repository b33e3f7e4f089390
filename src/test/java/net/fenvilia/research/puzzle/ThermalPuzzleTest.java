package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The thermal route: a test stops at the first failing phase, edits clear the test, all phases passing solves. */
class ThermalPuzzleTest {
    /** Every draw 0: rate 8, phases cool 1 tick (32), hold 1 tick (32), heat 1 tick (40). */
    private static final class Lowest extends Random {
        /**
         * Overrides only the bounded draw, so each such draw is 0.
         */
        @Override
        public int nextInt(int bound) {
            return 0;
        }
    }

    @Test
    void testingReportsEachPhaseUntilTheRouteIsRepaired() {
        // Every draw 0 fixes the route the class comment describes, so the states and plots below
        // are exact.
        ThermalPuzzle puzzle = new ThermalPuzzle(new Lowest());
        assertTrue(puzzle.adjust(130));
        // Testing stops at the first failing phase; later phases stay UNTESTED.
        assertEquals(List.of("COOL_NEEDED", "UNTESTED", "UNTESTED"), puzzle.view().states());
        // One point at the start and one after phase 1, which held at 40 instead of cooling.
        assertEquals(List.of(List.of(40, 40)), puzzle.view().plots());
        assertFalse(puzzle.solved());

        assertTrue(puzzle.adjust(100));      // phase 1: hold -> cool
        // Any edit clears earlier results back to UNTESTED.
        assertEquals(List.of("UNTESTED", "UNTESTED", "UNTESTED"), puzzle.view().states());
        assertTrue(puzzle.adjust(105));      // phase 3: hold -> heat
        for (int i = 0; i < 5; i++) puzzle.adjust(125);   // phase 3 duration clamps at 3
        assertEquals(List.of(8, 0, 1, 1, 2, 1, 0, 3), puzzle.view().values());
        puzzle.adjust(130);
        assertEquals(List.of("PASS", "PASS", "TOO_HOT"), puzzle.view().states());
        assertFalse(puzzle.solved());

        puzzle.adjust(124);
        puzzle.adjust(124);
        assertFalse(puzzle.solved());
        puzzle.adjust(130);
        assertEquals(List.of("PASS", "PASS", "PASS"), puzzle.view().states());
        // 40 at the start, cooled to 32, held at 32, heated back to 40.
        assertEquals(List.of(List.of(40, 32, 32, 40)), puzzle.view().plots());
        assertTrue(puzzle.solved());
        // A solved puzzle refuses further edits.
        assertFalse(puzzle.adjust(106));
        assertFalse(puzzle.adjust(126));
    }
}
