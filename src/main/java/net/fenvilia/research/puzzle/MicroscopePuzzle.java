/*
 * Builds a microscope puzzle with three healthy references and twelve cells. Each reference is
 * [shape, feature 1 in 1–2, feature 2 in 0–1, feature 3 in 0–1]. Each cell copies a random
 * reference, and exactly four cells, chosen by shuffle, get one feature changed. Because the shape
 * is never changed and each reference has a different shape, only the altered cells fail to match
 * any reference. Players toggle cells and use zoom and stain to reveal hidden features.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Combinatorial imaging puzzle: compare cells to three shape references through detail layers. */
public final class MicroscopePuzzle implements ObservationPuzzle {
    private final List<List<Integer>> references = new ArrayList<>();
    private final List<List<Integer>> cells = new ArrayList<>();
    private final boolean[] selected = new boolean[12];
    private boolean zoom, stain;

    public MicroscopePuzzle(Random random) {
        for (int shape = 0; shape < 3; shape++) references.add(List.of(
                shape, 1 + random.nextInt(2), random.nextInt(2), random.nextInt(2)));

        var anomalous = new ArrayList<Integer>();
        for (int index = 0; index < 12; index++) anomalous.add(index);
        Collections.shuffle(anomalous, random);
        for (int index = 0; index < 12; index++) {
            var cell = new ArrayList<>(references.get(random.nextInt(3)));
            // The first four indices of the shuffled list mark the altered cells.
            if (anomalous.subList(0, 4).contains(index)) {
                int feature = 1 + random.nextInt(3);
                // Feature 1 swaps between 1 and 2, the others flip between 0 and 1, so an
                // altered value never equals the -1 used for hidden details.
                cell.set(feature, feature == 1
                        ? (cell.get(feature) == 1 ? 2 : 1) : 1 - cell.get(feature));
            }
            cells.add(List.copyOf(cell));
        }
    }

    @Override public boolean adjust(int button) {
        if (button >= 100 && button < 112) selected[button - 100] = !selected[button - 100];
        else if (button == 120) zoom = !zoom;
        else if (button == 121) stain = !stain;
        else return false;
        return true;
    }

    @Override public boolean solved() {
        for (int index = 0; index < cells.size(); index++) {
            // A cell must be selected exactly when it matches no reference. One wrong selection or
            // one missed cell leaves the puzzle unsolved.
            if (selected[index] == references.contains(cells.get(index))) return false;
        }
        return true;
    }

    @Override public View view() {
        var states = new ArrayList<String>();
        for (boolean value : selected) states.add(value ? "SELECTED" : "CLEAR");
        var visible = new ArrayList<List<Integer>>();
        for (var cell : cells) {
            // Shape is always shown. Zoom reveals features 1 and 2, stain reveals feature 3, and
            // hidden values show as -1.
            visible.add(List.of(cell.get(0), zoom ? cell.get(1) : -1, zoom ? cell.get(2) : -1,
                stain ? cell.get(3) : -1));
        }
        // Plots 0–11 are the masked cells and plots 12–14 are the references, which are always
        // fully visible.
        visible.addAll(references);
        return new View(List.of("Round", "Rod", "Lobed"), states, List.of(zoom ? 1 : 0, stain ? 1 : 0),
                visible, "Select every cell that differs from its shape's healthy reference. Zoom"
                + " and stain reveal details.");
    }
}
