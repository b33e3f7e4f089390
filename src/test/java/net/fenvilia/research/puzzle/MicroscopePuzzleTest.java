/*
 * Checks MicroscopePuzzle seeded with Random(3), where plots 0–11 are cells and 12–14 are
 * reference cells. Buttons 120 and 121 reveal cell details, and 100 + i toggles the selection of
 * cell i. The test selects every cell that matches no reference and then breaks the solve by
 * adding a normal cell.
 */
package net.fenvilia.research.puzzle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The microscope: details hidden until zoom and stain; solved when exactly the abnormal cells are selected. */
class MicroscopePuzzleTest {
    @Test
    void selectingExactlyTheCellsMatchingNoReferenceSolves() {
        MicroscopePuzzle puzzle = new MicroscopePuzzle(new Random(3));
        List<List<Integer>> hidden = puzzle.view().plots();
        // Before revealing, fields 1–3 of every cell read -1; field 0 is visible from the start.
        assertTrue(hidden.subList(0, 12).stream().allMatch(cell -> cell.subList(1, 4).equals(List.of(-1, -1, -1))));
        assertTrue(puzzle.adjust(120));
        assertTrue(puzzle.adjust(121));
        List<List<Integer>> plots = puzzle.view().plots();
        List<List<Integer>> references = plots.subList(12, 15);
        int abnormal = 0;
        for (int cell = 0; cell < 12; cell++) {
            // Revealing leaves field 0 of each cell unchanged.
            assertEquals(hidden.get(cell).get(0), plots.get(cell).get(0));
            // A cell whose whole plot equals no reference is abnormal; the puzzle stays unsolved
            // until the last such cell is selected.
            if (!references.contains(plots.get(cell))) {
                assertFalse(puzzle.solved());
                puzzle.adjust(100 + cell);
                abnormal++;
            }
        }
        // This seed gives four abnormal cells.
        assertEquals(4, abnormal);
        assertTrue(puzzle.solved());
        // Pressing 120 again after the solve does not undo it.
        puzzle.adjust(120);
        assertTrue(puzzle.solved());
        int normal = 0;
        while (!references.contains(plots.get(normal))) normal++;
        puzzle.adjust(100 + normal);
        assertFalse(puzzle.solved());
        // Button 112 is past the twelve cells, so it is refused.
        assertFalse(puzzle.adjust(112));
    }
}
