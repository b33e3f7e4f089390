/*
 * Drives CentrifugePuzzle seeded with Random(7) through adjust button codes and reads view() after
 * each step. Going by the assertions, 101 raises rpm, 102 and 103 lower and raise duration, and
 * 110, 111, 112, 113 and 114 spin, inspect, collect, resuspend and reset. The first test collects
 * every fraction, working up from the lowest safe rpm. The second overspins and checks that
 * damage, resuspension and the control limits behave.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The centrifuge: dose rule, inspection before collection, overspeed damage and the solve rule. */
class CentrifugePuzzleTest {
    private static void press(CentrifugePuzzle puzzle, int button, int times) {
        for (int i = 0; i < times; i++) puzzle.adjust(button);
    }

    @Test
    void collectsOnePurePelletPerInspectedSpinUntilAllAreCollected() {
        CentrifugePuzzle puzzle = new CentrifugePuzzle(new Random(7));
        // Collecting before any spin or inspection is refused with the inspection notice.
        puzzle.adjust(112);
        assertEquals("Inspect before collection.", puzzle.view().feedback());

        // In order of tolerated speed: spin each fraction at its safe rpm just long enough to settle it.
        var order = puzzle.view().fractions().stream().sorted(Comparator.comparingInt(CentrifugePuzzle.FractionView::safeRpm)).toList();
        for (var fraction : order) {
            // The duration is the ceiling of dose / speed² via a negated floorDiv; a dose of 10 at
            // speed 3 gives -floorDiv(-10, 9) = 2, for a delivered dose of 18.
            int speed = fraction.safeRpm() / 1000, duration = -Math.floorDiv(-fraction.settlingDose(), speed * speed);
            press(puzzle, 114, 0);
            while (puzzle.view().rpm() < fraction.safeRpm()) puzzle.adjust(101);
            // Twelve lowerings put the duration at its floor of 1 whatever it was before, and
            // duration - 1 raisings then set it exactly.
            press(puzzle, 102, 12);
            press(puzzle, 103, duration - 1);
            puzzle.adjust(110);
            // The reported dose is speed² × duration.
            assertEquals("Spin complete; dose: " + speed * speed * duration, puzzle.view().feedback());
            assertFalse(puzzle.solved());
            puzzle.adjust(111);
            // Exactly one undamaged pellet forms, because the remaining fractions all tolerate
            // this rpm.
            assertEquals("Pellet: 1; damaged: 0", puzzle.view().feedback());
            puzzle.adjust(112);
            assertEquals("Pure fraction collected.", puzzle.view().feedback());
        }
        // Solved only after the last fraction is collected, and the collected count equals the
        // number of fractions.
        assertTrue(puzzle.solved());
        assertEquals(order.size(), puzzle.view().collected());
    }

    @Test
    void overspeedDamagesAndBlocksCollectionUntilResuspendedAndControlsStayInRange() {
        CentrifugePuzzle puzzle = new CentrifugePuzzle(new Random(7));
        // Nine raisings stop rpm at 6000, and twenty duration raisings stop at 12, the tops of the
        // two ranges.
        press(puzzle, 101, 9);
        press(puzzle, 103, 20);
        assertEquals(6000, puzzle.view().rpm());
        assertEquals(12, puzzle.view().duration());
        puzzle.adjust(110);
        puzzle.adjust(111);
        assertTrue(puzzle.view().inspected());
        // No fraction tolerates 6000 rpm (at most five fractions, fraction i up to (i+1)*1000).
        assertEquals("Pellet: 0; damaged: " + puzzle.view().fractions().size(), puzzle.view().feedback());
        // Damaged pellets block collection.
        puzzle.adjust(112);
        assertEquals("Collection requires one pure, undamaged pellet.", puzzle.view().feedback());
        // Resuspending returns every uncollected fraction to SUSPENDED.
        puzzle.adjust(113);
        assertEquals("Uncollected fractions resuspended.", puzzle.view().feedback());
        assertTrue(puzzle.view().fractions().stream().allMatch(f -> f.state() == CentrifugePuzzle.State.SUSPENDED));
        // Reset puts rpm back at 1000 and duration at 1.
        puzzle.adjust(114);
        assertEquals(1000, puzzle.view().rpm());
        assertEquals(1, puzzle.view().duration());
    }
}
