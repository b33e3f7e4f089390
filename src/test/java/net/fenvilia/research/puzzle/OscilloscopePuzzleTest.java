/*
 * Drives OscilloscopePuzzle from a scripted random source so the target waveform is known. The
 * test checks that matching both components solves it and that plots 0 and 1 then coincide. It
 * also checks that phase wraps while the first two controls stop at their limits.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The oscilloscope: solved within the RMS tolerance; amplitude and frequency clamp, phase wraps. */
class OscilloscopePuzzleTest {
    /** Draws in order: f1 index, f2 index, amplitude1, phase1, amplitude2, phase2. */
    private static final class Scripted extends Random {
        /**
         * Draws are handed out in queue order. remove throws once they run out, so the six
         * scripted values must cover every draw the puzzle makes.
         */
        private final ArrayDeque<Integer> draws;

        Scripted(Integer... draws) {
            this.draws = new ArrayDeque<>(List.of(draws));
        }

        @Override
        public int nextInt(int bound) {
            // The bound is ignored, so each scripted value must already lie inside the range the
            // puzzle asks for.
            return draws.remove();
        }
    }

    @Test
    void matchingBothComponentsSolvesAndControlsStayInRange() {
        // Target: amplitude 1, frequency 1, phase 0 plus amplitude 1, frequency 2, phase 0.
        OscilloscopePuzzle puzzle = new OscilloscopePuzzle(new Scripted(0, 1, 0, 0, 0, 0));
        assertFalse(puzzle.solved());
        // Buttons 101 and 107 set the two components; one alone is not enough.
        assertTrue(puzzle.adjust(101));
        assertFalse(puzzle.solved());
        assertTrue(puzzle.adjust(107));
        assertTrue(puzzle.solved());
        // Value 6 reads 0 at an exact match, and plots 0 and 1 are then equal.
        assertEquals(0, puzzle.view().values().get(6));
        assertEquals(puzzle.view().plots().get(0), puzzle.view().plots().get(1));

        // Lowering phase from 0 wraps it to 7, and the mismatch unsolves the puzzle.
        puzzle.adjust(104);
        assertEquals(7, puzzle.view().values().get(2));
        assertFalse(puzzle.solved());
        puzzle.adjust(105);
        // Six presses each of 101 and 102 leave values 0 and 1 at 4 and 1, their limits.
        for (int i = 0; i < 6; i++) puzzle.adjust(101);
        for (int i = 0; i < 6; i++) puzzle.adjust(102);
        assertEquals(List.of(4, 1, 0, 1, 2, 0), puzzle.view().values().subList(0, 6));
        // Codes 112 and 99 are outside the control range and return false.
        assertFalse(puzzle.adjust(112));
        assertFalse(puzzle.adjust(99));
    }
}
