package net.fenvilia.research;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * A player's guess work on the reagent of one formula piece: the reagent item id that was drawn,
 * the letter positions of its name revealed by failed experiments, whether the piece has been
 * solved, and the seal stamped on the formula once it was.
 *
 * <p>Revealed positions index the item's path, the part after the namespace, since that is the
 * name the laboratory mask spells out.</p>
 *
 * @param item     the reagent item id, e.g. {@code minecraft:blaze_powder}
 * @param revealed the revealed letter positions in the item's path
 * @param solved   whether the right reagent has been found
 * @param seal     the seal of the processed formula, empty until solved
 */
public record ReagentDiscovery(String item, List<Integer> revealed, boolean solved, String seal) {
    /** The character shown in place of a letter not yet revealed. */
    public static final char HIDDEN = '_';

    /** Keeps the revealed positions as an immutable copy. */
    public ReagentDiscovery {
        // The record does not share the caller's list. List.copyOf also rejects a null list or
        // null positions.
        revealed = List.copyOf(revealed);
    }

    /** The item's path, the part of the id after the namespace. */
    private String name() {
        // An id without a colon makes indexOf return -1, so the whole id is used as the name.
        return item.substring(item.indexOf(':') + 1);
    }

    /**
     * The letter mask shown in the laboratory: revealed letters (all of them once solved) are
     * shown, the others replaced by {@link #HIDDEN}; underscores between words show as spaces.
     * For example {@code minecraft:blaze_powder} with positions 0 and 6 revealed reads
     * {@code "b____ p_____"}.
     */
    public String masked() {
        String name = name();
        StringBuilder text = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Underscores are never hidden. Solving therefore only ever reveals real letters.
            if (c == '_') text.append(' ');
            else text.append(solved || revealed.contains(i) ? c : HIDDEN);
        }
        return text.toString();
    }

    /**
     * A copy with one more, randomly chosen, hidden letter revealed; this discovery itself when
     * nothing is left to reveal.
     *
     * @param random gives a number from 0 (inclusive) to its argument (exclusive)
     */
    public ReagentDiscovery reveal(IntUnaryOperator random) {
        String name = name();
        List<Integer> hidden = new ArrayList<>();
        for (int i = 0; i < name.length(); i++)
            if (name.charAt(i) != '_' && !revealed.contains(i)) hidden.add(i);
        // Checked after collecting the hidden letters. A solved discovery comes back unchanged
        // even if letters are still hidden.
        if (solved || hidden.isEmpty()) return this;
        List<Integer> more = new ArrayList<>(revealed);
        // random must return a value from 0 to hidden.size() - 1. With 9 hidden letters, 0 to 8
        // picks one of them.
        more.add(hidden.get(random.applyAsInt(hidden.size())));
        return new ReagentDiscovery(item, more, solved, seal);
    }
}
