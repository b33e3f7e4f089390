/*
 * Defines the shared contract for button-driven instruments. view returns a display snapshot,
 * adjust applies a button code, and solved reports completion.
 */
package net.fenvilia.research.puzzle;

import java.util.List;

/** Contract for button-driven observation instruments. */
public interface ObservationPuzzle {
        View view();
        /**
         * Returns false for codes the instrument does not handle, and true when the code was
         * applied.
         */
        boolean adjust(int button);
        boolean solved();

        /** Generic display snapshot; each instrument supplies a player-facing feedback string. */
        record View(List<String> names, List<String> states, List<Integer> values,
                       List<List<Integer>> plots, String feedback) {
                /**
                 * Every list, including each inner plot, is copied, so later changes to the
                 * puzzle's lists do not alter the snapshot. List.copyOf rejects null elements.
                 */
                public View {
                        names = List.copyOf(names);
                        states =
                                        List.copyOf(states);
                        values
                                        = List.copyOf(values);
                        plots
                                        = plots.stream()
                                                        .map(List::copyOf)
                                                        .toList();
                }
        }
}
