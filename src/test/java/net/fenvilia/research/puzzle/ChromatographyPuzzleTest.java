/*
 * Exercises ChromatographyPuzzle with buttons 100–105 toggling six selection bits, 120–122
 * choosing one of three solvents, and 130 running the chosen solvent. identify runs all three
 * solvents on a puzzle of a given seed and tries all 64 selections to find the mixture. The test
 * then builds a fresh puzzle from the same seed and checks that it is solved only once the right
 * selection and all three runs are in place.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Chromatography: the mixture trace appears per measured solvent; solved needs all three runs and the right selection. */
class ChromatographyPuzzleTest {
    /**
     * Only the bits that differ are toggled; going from 0b0101 to 0b0110 presses 100 and 101. The
     * target is returned so the caller can track the current selection.
     */
    private static int select(ChromatographyPuzzle puzzle, int from, int to) {
        for (int bit = 0; bit < 6; bit++) if (((from ^ to) & 1 << bit) != 0) assertTrue(puzzle.adjust(100 + bit));
        return to;
    }

    /** The selection whose bands match the measured mixture in all three solvents. */
    private static int identify(long seed) {
        ChromatographyPuzzle puzzle = new ChromatographyPuzzle(new Random(seed));
        for (int solvent = 0; solvent < 3; solvent++) {
            puzzle.adjust(120 + solvent);
            puzzle.adjust(130);
        }
        int selection = 0;
        // Each step starts from the previous mask, so select toggles only the changed bits.
        for (int mask = 0; mask < 64; mask++) {
            selection = select(puzzle, selection, mask);
            var plots = puzzle.view().plots();
            // A mask matches when plots 6–8 equal plots 9–11 position by position, one plot per
            // solvent.
            if (plots.subList(6, 9).equals(plots.subList(9, 12))) return mask;
        }
        throw new AssertionError("no selection matches the mixture");
    }

    @Test
    void solvedOnlyWithTheMixtureSelectedAfterAllThreeSolventsRan() {
        // Seed 11 is reused so the fresh puzzle below holds the same mixture.
        int mixture = identify(11);
        // The mixture holds two to four of the six components.
        assertTrue(Integer.bitCount(mixture) >= 2 && Integer.bitCount(mixture) <= 4);
        ChromatographyPuzzle puzzle = new ChromatographyPuzzle(new Random(11));
        select(puzzle, 0, mixture);
        puzzle.adjust(130);
        puzzle.adjust(121);
        puzzle.adjust(130);
        var view = puzzle.view();
        // Plot 8 stays empty because the third solvent has not run yet, and the puzzle is not
        // solved.
        assertEquals(java.util.List.of(1, 1, 1, 0), view.values());
        assertTrue(view.plots().get(8).isEmpty());
        assertFalse(puzzle.solved());
        puzzle.adjust(122);
        puzzle.adjust(130);
        // Running the third solvent with the right selection completes the solve.
        assertTrue(puzzle.solved());
        // Toggling the mixture's lowest set bit breaks the match, so the puzzle is unsolved again.
        puzzle.adjust(100 + Integer.numberOfTrailingZeros(mixture));
        assertFalse(puzzle.solved());
        // Button 123 is past the three solvents and 106 past the six selection bits, so both are
        // refused.
        assertFalse(puzzle.adjust(123));
        assertFalse(puzzle.adjust(106));
    }
}
