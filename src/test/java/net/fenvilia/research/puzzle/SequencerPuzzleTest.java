/*
 * Checks SequencerPuzzle seeded with Random(5). Buttons 100 + i select fragment i, 110 and 111
 * move the selection up or down, and 130 tests. The test finds the fragment order in which each
 * fragment overlaps the next and moves fragments into that order one position at a time.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The sequencer: never starts solved; moving fragments into overlap order solves it, with feedback on test. */
class SequencerPuzzleTest {
    /**
     * The text of a from index 3 on must equal b's first four characters; "ACGTTAC" joins
     * "TTACGGA" on "TTAC".
     */
    private static boolean joins(String a, String b) {
        return a.substring(3).equals(b.substring(0, 4));
    }

    /**
     * Depth-first backtracking: any fragment may start, each next one must join the last placed
     * one, and the first complete chain found is returned, or null if none.
     */
    private static List<String> chain(List<String> left, List<String> done) {
        if (left.isEmpty()) return done;
        for (String next : left) if (done.isEmpty() || joins(done.getLast(), next)) {
            var rest = new ArrayList<>(left);
            rest.remove(next);
            var longer = new ArrayList<>(done);
            longer.add(next);
            List<String> found = chain(rest, longer);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void movingFragmentsIntoOverlapOrderSolves() {
        SequencerPuzzle puzzle = new SequencerPuzzle(new Random(5));
        assertFalse(puzzle.solved());
        // A test of the starting order reports disagreeing overlaps, since the puzzle never starts
        // solved.
        assertTrue(puzzle.adjust(130));
        assertEquals("Some adjacent fragments disagree. Compare the four-base overlaps.", puzzle.view().feedback());
        assertTrue(puzzle.adjust(100));
        // With fragment 0 selected, moving it up is refused because it is already first.
        assertFalse(puzzle.adjust(110));

        List<String> answer = chain(puzzle.view().names(), List.of());
        // Positions before the current one are already fixed, so each answer fragment only moves
        // up past unplaced fragments; values() then reports its index as the selection.
        for (int position = 0; position < answer.size(); position++) {
            int at = puzzle.view().names().indexOf(answer.get(position));
            assertTrue(puzzle.adjust(100 + at));
            for (int i = at; i > position; i--) assertTrue(puzzle.adjust(110));
            assertEquals(List.of(position), puzzle.view().values());
        }
        assertTrue(puzzle.solved());
        // The first of the seven fragments reads START and every later one MATCH.
        assertEquals(List.of("START", "MATCH", "MATCH", "MATCH", "MATCH", "MATCH", "MATCH"), puzzle.view().states());
        assertTrue(puzzle.adjust(106));
        // Fragment 6 is last, so moving it down is refused.
        assertFalse(puzzle.adjust(111));
        puzzle.adjust(130);
        assertEquals("Every overlap agrees. Ready to submit.", puzzle.view().feedback());
        // Code 107 is past the seven fragments.
        assertFalse(puzzle.adjust(107));
    }
}
