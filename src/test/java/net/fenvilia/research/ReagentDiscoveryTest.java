/*
 * Checks how ReagentDiscovery masks a reagent's item path and how reveal adds one hidden letter
 * index, chosen through a supplied bound-to-pick function. Once no hidden letters remain, reveal
 * hands back the same instance.
 */
package net.fenvilia.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReagentDiscoveryTest {
    @Test
    void maskShowsOnlyRevealedLettersUntilSolved() {
        // Indices 0 and 6 of "blaze powder" are the two initials; every other letter becomes an
        // underscore and the space stays.
        var discovery = new ReagentDiscovery("minecraft:blaze_powder", List.of(0, 6), false, "");
        assertEquals("b____ p_____", discovery.masked());
        // A solved discovery shows the whole name even with nothing revealed.
        assertEquals("blaze powder", new ReagentDiscovery("minecraft:blaze_powder", List.of(), true, "s").masked());
    }

    @Test
    void revealAddsOneHiddenLetterAndStopsWhenNoneAreLeft() {
        // The path "a_b" reads as "a b", whose letters sit at indices 0 and 2.
        var discovery = new ReagentDiscovery("minecraft:a_b", List.of(), false, "");
        // Letters are at 0 and 2; the random pick 1 chooses the second hidden one.
        var once = discovery.reveal(bound -> bound - 1);
        assertEquals(List.of(2), once.revealed());
        var twice = once.reveal(bound -> 0);
        assertEquals("a b", twice.masked());
        // With no hidden letter left, reveal returns the very same object.
        assertSame(twice, twice.reveal(bound -> 0));
    }
}
