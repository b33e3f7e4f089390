/*
 * Checks SpectralPuzzle under a random source that always gives its lowest value, so the answer is
 * fixed. A run of 130 reports the residual, and any later edit clears that feedback. The test
 * reaches the exact weights, shift and gain, then presses three controls past their bounds to
 * check the limits.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.random.RandomGenerator;

import org.junit.jupiter.api.Test;

/** The spectral fit: solved only with the exact weights, shift and gain; residual feedback and control bounds. */
class SpectralPuzzleTest {
    /** Every draw at its lowest: the answer is channels B and C at weight 1, shift -1, gain 80. */
    private static final class Lowest implements RandomGenerator {
        /**
         * nextLong is the one method RandomGenerator requires; the two nextInt overrides make
         * bounded draws give 0 or the origin.
         */
        @Override
        public long nextLong() {
            return 0;
        }

        @Override
        public int nextInt(int bound) {
            return 0;
        }

        @Override
        public int nextInt(int origin, int bound) {
            return origin;
        }
    }

    private static void press(SpectralPuzzle puzzle, int button, int times) {
        for (int i = 0; i < times; i++) puzzle.adjust(button);
    }

    @Test
    void exactFitSolvesWithZeroResidualAndControlsStayInRange() {
        SpectralPuzzle puzzle = new SpectralPuzzle(new Lowest());
        press(puzzle, 130, 1);
        assertEquals("Residual: " + puzzle.view().residual(), puzzle.view().feedback());
        // The starting settings do not fit, so the residual is positive.
        assertTrue(puzzle.view().residual() > 0);
        press(puzzle, 103, 1);
        // Editing a weight clears the residual feedback.
        assertEquals("", puzzle.view().feedback());
        // Buttons 103 and 105 set channels B and C, weight indices 1 and 2, to 1.
        press(puzzle, 105, 1);
        press(puzzle, 120, 3);
        assertFalse(puzzle.solved());
        press(puzzle, 122, 1);
        // One gain press is not enough; six are needed to reach 80.
        assertFalse(puzzle.solved());
        press(puzzle, 122, 5);
        assertTrue(puzzle.solved());
        var view = puzzle.view();
        assertEquals(List.of(0, 1, 1, 0, 0, 0), view.weights());
        assertEquals(-1, view.shift());
        assertEquals(80, view.currentGain());
        // Only the exact fit gives a residual of 0.
        assertEquals(0, view.residual());

        // Nine presses each stop weight 5 at 4, gain at 120 and shift at 1, the ends of their
        // ranges, and leave the puzzle unsolved.
        press(puzzle, 111, 9);
        press(puzzle, 123, 9);
        press(puzzle, 121, 9);
        assertEquals(4, puzzle.view().weights().get(5));
        assertEquals(120, puzzle.view().currentGain());
        assertEquals(1, puzzle.view().shift());
        assertFalse(puzzle.solved());
    }
}
