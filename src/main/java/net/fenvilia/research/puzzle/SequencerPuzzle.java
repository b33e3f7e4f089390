/*
 * Builds a fragment-ordering puzzle. A random 25-base string is cut into seven overlapping pieces,
 * regenerated until exactly one ordering chains them all, then shuffled. adjust rearranges
 * positions in order, which holds indexes into the fixed fragments list. solved checks every
 * adjacent overlap, and view labels each junction MATCH or MISMATCH. selected is a position in
 * order, not a fragment index.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Orders overlapping data fragments. */
public final class SequencerPuzzle implements ObservationPuzzle {
    private final List<String> fragments;
    private final List<Integer> order = new ArrayList<>();
    private int selected;
    private String feedback = "Select a fragment, then move it left or right. Join four matching bases.";

    public SequencerPuzzle(Random r) {
        List<String> generated;
        do {
            StringBuilder source = new StringBuilder();
            for (int i = 0; i < 25; i++) source.append("ACGT".charAt(r.nextInt(4)));
            generated = new ArrayList<>();
            // Fragment i covers source bases 3i to 3i+6, so the last one ends exactly at base 25
            // and neighbours share four bases.
            for (int i = 0; i < 7; i++) generated.add(source.substring(i * 3, i * 3 + 7));
        } while (solutions(generated, new boolean[7], -1, 0) != 1);
        Collections.shuffle(generated, r);
        fragments = List.copyOf(generated);
        for (int i = 0; i < fragments.size(); i++) order.add(i);
        // Because the accepted set chains in only one order, swapping the first two positions is
        // enough to make an already-solved shuffle unsolved.
        if (solved()) Collections.swap(order, 0, 1);
    }

    private static boolean joins(String a, String b) { return a.substring(3).equals(b.substring(0, 4)); }
    /**
     * Depth-first count of orderings where each fragment joins the next; it stops once a second
     * one is found, so it only tells 0, 1 or more apart.
     */
    private static int solutions(List<String> f, boolean[] used, int last, int n) {
        if (n == used.length) return 1; int count = 0;
        for (int i = 0; i < used.length; i++) if (!used[i] && (last < 0 || joins(f.get(last), f.get(i)))) {
            used[i] = true; count += solutions(f, used, i, n + 1); used[i] = false;
            if (count > 1) return count;
        }
        return count;
    }

    @Override public boolean adjust(int action) {
        if (action >= 100 && action < 107) selected = action - 100;
        else if (action == 110 || action == 111) {
            int target = selected + (action == 110 ? -1 : 1);
            if (target < 0 || target >= order.size()) return false;
            Collections.swap(order, selected, target); selected = target;
        } else if (action == 130)
            feedback = solved() ? "Every overlap agrees. Ready to submit." : "Some adjacent fragments disagree. Compare the four-base overlaps.";
        else return false;
        return true;
    }

    @Override public boolean solved() {
        for (int i = 1; i < order.size(); i++) if (!joins(fragments.get(order.get(i - 1)), fragments.get(order.get(i)))) return false;
        return true;
    }

    @Override public View view() {
        List<String> sequence = order.stream().map(fragments::get).toList();
        List<String> state = new ArrayList<>();
        for (int i = 0; i < sequence.size(); i++)
            state.add(i == 0 ? "START" : joins(sequence.get(i - 1), sequence.get(i)) ? "MATCH" : "MISMATCH");
        return new View(sequence, state, List.of(selected), List.of(), feedback);
    }
}
