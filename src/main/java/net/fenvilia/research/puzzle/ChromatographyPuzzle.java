/*
 * Generates a chromatography puzzle with six reference compounds and a hidden mixture of two to
 * four of them. Each compound has a band position (1–4) under each of three solvents. The
 * references are rerolled until every possible 2–4 compound mixture gives a different combined
 * band signature, so the hidden mixture can be deduced. Players toggle compounds, pick a solvent
 * and measure. The puzzle is solved once all three solvents are measured and the selection equals
 * the mixture exactly.
 */
package net.fenvilia.research.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Deducible chromatography matrix built from per-compound plate heights. Solvent bands from several
 * compounds overlap, so players compare selected-mixture traces with the six references.
 */
public final class ChromatographyPuzzle implements ObservationPuzzle {
    private final List<List<Integer>> references;
    private final int mixture;
    private int solvent, selection;
    private final boolean[] measured = new boolean[3];

    public ChromatographyPuzzle(Random random) {
        List<List<Integer>> candidate;
        do {
            candidate = new ArrayList<>();
            // Solvent 0 fixes the positions at 1,1,2,2,3,3 by compound pair. Solvents 1 and 2 are
            // random from 1 to 4, so slot 0 of a band histogram stays empty.
            for (int compound = 0; compound < 6; compound++) candidate.add(List.of(
                    1 + compound / 2, 1 + random.nextInt(4), 1 + random.nextInt(4)));
        } while (!unique(candidate));
        references = List.copyOf(candidate);

        int mixtureMask;
        // nextInt(64) covers every 6-bit mask, and the loop redraws until two to four bits are
        // set.
        do mixtureMask = random.nextInt(64);
        while (Integer.bitCount(mixtureMask) < 2 || Integer.bitCount(mixtureMask) > 4);
        mixture = mixtureMask;
    }

    /**
     * Counts how many selected compounds fall into each of the five slots. For example, mask
     * 0b000011 under solvent 0 puts compounds 0 and 1 at position 1, giving [0,2,0,0,0].
     */
    private static List<Integer> bands(List<List<Integer>> refs, int mask, int solvent) {
        var values = new ArrayList<>(Collections.nCopies(5, 0));
        for (int compound = 0; compound < 6; compound++) if ((mask & 1 << compound) != 0) {
            int bin = refs.get(compound).get(solvent);
            values.set(bin, values.get(bin) + 1);
        }
        return List.copyOf(values);
    }

    /** True when every mixture of 2-4 compounds gives a distinct band signature over all solvents. */
    private static boolean unique(List<List<Integer>> refs) {
        final var seen = new HashSet<List<Integer>>();
        // This covers 15 + 20 + 15 = 50 masks. Each signature joins three five-slot histograms,
        // and any repeat causes the candidate to be rerolled.
        for (int mask = 0; mask < 64; mask++) if (Integer.bitCount(mask) >= 2
                && Integer.bitCount(mask) <= 4) {
            final var signature = new ArrayList<Integer>();
            for (int solventIndex = 0; solventIndex < 3; solventIndex++)
                signature.addAll(bands(refs, mask, solventIndex));
            if (!seen.add(signature)) return false;
        }
        return true;
    }

    @Override public boolean adjust(int button) {
        // Codes 100–105 toggle compound bits, 120–122 choose the solvent, and 130 records the
        // current solvent as measured. Other codes return false.
        if (button >= 100 && button < 106) selection ^= 1 << button - 100;
        else if (button >= 120 && button <= 122) solvent = button - 120;
        else if (button == 130) measured[solvent] = true;
        else return false;
        return true;
    }

    @Override public boolean solved() {
        return selection == mixture && measured[0] && measured[1] && measured[2];
    }

    @Override public View view() {
        var states = new ArrayList<String>();
        for (int compound = 0; compound < 6; compound++) states.add((selection & 1 << compound) != 0
                ? "SELECTED" : "CLEAR");

        var plots = new ArrayList<List<Integer>>();
        references.forEach(plots::add);
        // The three mixture traces stay empty until measured, so plot indices stay fixed: 0–5
        // references, 6–8 mixture, 9–11 current selection.
        for (int d = 0; d < 3; d++) plots.add(measured[d] ? bands(references, mixture, d) : List.of());
        for (int d = 0; d < 3; d++) plots.add(bands(references, selection, d));

        var values = new ArrayList<Integer>();
        // values holds the current solvent followed by the three measured flags as 0 or 1.
        values.add(solvent);
        for (boolean done : measured) values.add(done ? 1 : 0);
        return new View(List.of("A", "B", "C", "D", "E", "F"), states, values, plots,
            "Run all three solvents. Overlapping bands add intensity; compare references to"
                + " identify 2-4 compounds.");
    }
}
