/*
 * Checks ReactorPuzzle's button controls, its "Thermal; pressure; concentration" feedback and its
 * solve rule under a random source that always draws 0. Button 130 runs a test, and the puzzle
 * counts as solved only right after a test at the optimum. The second test checks the control
 * limits and the trial history length.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The reactor instrument's controls, test feedback and solve rule. */
class ReactorPuzzleTest {
    /** Every draw 0: optimum activation 60, balance 60, concentration 30. */
    private static final class Lowest extends Random {
        @Override
        public int nextInt(int bound) {
            // Only nextInt is overridden, so it returns 0 for any bound.
            return 0;
        }
    }

    private static void press(ReactorPuzzle puzzle, int button, int times) {
        for (int i = 0; i < times; i++) assertTrue(puzzle.adjust(button));
    }

    @Test
    void solvesOnlyOnAFreshTestAtTheOptimum() {
        ReactorPuzzle puzzle = new ReactorPuzzle(new Lowest());
        // A test at the starting settings reports all three readings below the optimum.
        press(puzzle, 130, 1);
        assertFalse(puzzle.solved());
        assertEquals("Thermal: underactive; pressure: low; concentration: dilute.", puzzle.view().feedback());
        press(puzzle, 101, 3);   // temperature 50
        press(puzzle, 103, 4);   // pressure 50
        press(puzzle, 105, 2);   // reagent 30
        // Reaching the optimum settings is not enough without a fresh test.
        assertFalse(puzzle.solved());
        press(puzzle, 130, 1);
        assertTrue(puzzle.solved());
        assertEquals("Thermal: balanced; pressure: balanced; concentration: balanced.", puzzle.view().feedback());
        // Any control change after a passing test unsolves the puzzle.
        press(puzzle, 100, 1);
        assertFalse(puzzle.solved());
        // Code 7 is not a control, so adjust returns false.
        assertFalse(puzzle.adjust(7));
    }

    @Test
    void controlsStayInRangeAndHistoryKeepsTheLastTenTrials() {
        ReactorPuzzle puzzle = new ReactorPuzzle(new Lowest());
        // Three lowerings leave temperature at 20 and twenty reagent raisings leave it at 100, the
        // ends of their ranges.
        press(puzzle, 100, 3);
        press(puzzle, 105, 20);
        press(puzzle, 130, 12);
        var view = puzzle.view();
        assertEquals(20, view.values().get(0));
        assertEquals(100, view.values().get(2));
        // After twelve tests, plot 0 holds only ten trials.
        assertEquals(10, view.plots().get(0).size());
    }
}
